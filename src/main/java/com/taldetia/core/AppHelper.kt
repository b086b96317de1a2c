package com.taldetia.core

import android.util.Base64
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

object AppHelper {
    /**
     * Gives null for empty or unreadable text instead of throwing.
     */
    fun parseJson(text: String?): JSONObject? {
        if (text.isNullOrEmpty()) return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    fun md5Encode(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    fun base64Encode(text: String): String {
        return Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
