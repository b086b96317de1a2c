/*
 * Holds the signed-in user's profile and fills it from a JSON object through loadFromJson, which
 * copies only the keys that are present. Permissions come from the nested permission.Menus tree,
 * which is walked recursively and kept as a set of menu ids. hasScanPermission and kindId are both
 * derived from kindName.
 */
package com.taldetia.models

import org.json.JSONArray
import org.json.JSONObject

class LoginUser {
    var isAudit = false
    var userName: String? = null
    var kindName: String? = null
    var userNo: String? = null
    var maxOrders = 0
    var sessionId: String? = null
    var permissions: Set<String> = emptySet()
        private set
    var phone: String? = null

    /**
     * Keys missing from json leave the matching fields at their current values; baudit equal to 1
     * sets isAudit, and any other integer clears it.
     */
    fun loadFromJson(json: JSONObject) {
        if (json.has("baudit")) {
            isAudit = json.getInt("baudit") == 1
        }
        if (json.has("vcusername")) {
            userName = json.getString("vcusername")
        }
        if (json.has("vcuserkind")) {
            kindName = json.getString("vcuserkind")
        }
        if (json.has("vcuserno")) {
            userNo = json.getString("vcuserno")
        }
        if (json.has("ordernum")) {
            maxOrders = json.getInt("ordernum")
        }
        if (json.has("vcsession")) {
            sessionId = json.getString("vcsession")
        }
        if (json.has("permission")) {
            val permissions: MutableList<String> = mutableListOf()
            val jsonPermission = json.getJSONObject("permission")
            if (jsonPermission !== null) {
                // getJSONArray throws JSONException when Menus is absent or is not an array.
                val jsonMenus = jsonPermission.getJSONArray("Menus")
                if (jsonMenus !== null) {
                    loadPermissions(permissions, jsonMenus)
                }
            }
            // Replaces the previous permission set entirely, and repeated menu ids collapse into
            // one entry.
            this.permissions = permissions.distinct().toSet()
        }
    }

    /**
     * True only for two specific kind names; null or any other name gives false.
     */
    val hasScanPermission: Boolean
        get() = kindName == "承运商" || kindName == "管理方"

    /**
     * Maps each of four known kind names to a fixed id; null or any other name gives "UNKNOWN".
     */
    val kindId: String get() {
        when (kindName) {
            "工厂" -> return "GONGCHANG"
            "承运商" -> return "CHENGYUNSHANG"
            "管理方" -> return "GUANLIFANG"
            "经销商" -> return "JINGXIAOSHANG"
            else -> return "UNKNOWN"
        }
    }

    /**
     * Walks depth first. A menu with Action 1 adds its MenuId and then visits its sub-Menus, while
     * any other Action skips the whole subtree. A parent with Action 0 and a child with Action 1
     * therefore adds neither id.
     */
    private fun loadPermissions(permissions: MutableList<String>, jsonMenus: JSONArray) {
        for (i in 0 until jsonMenus.length()) {
            val jsonMenu = jsonMenus.getJSONObject(i)
            val action = jsonMenu.getInt("Action")
            if (action == 1) {
                val menuId = jsonMenu.getString("MenuId")
                permissions.add(menuId)
                if (jsonMenu.has("Menus")) {
                    val jsonSubMenus = jsonMenu.getJSONArray("Menus")
                    loadPermissions(permissions, jsonSubMenus)
                }
            }
        }
    }
}
