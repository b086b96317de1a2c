/*
 * Builds and shows Android alert dialogs with up to three buttons, from either plain strings or
 * string resource ids. Every entry point ends in the string-based show, and the resource-id
 * variants first resolve their ids through Context.getString. showText adds a single OK button,
 * while confirm supplies OK, Cancel and title defaults.
 */
package com.taldetia

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.donkingliang.imageselector.R

object MessageDialog {

    /**
     * A button is added only when its action is non-null, so a text passed without an action is
     * dropped.
     */
    fun show(context: Context, title: String, message: String,
        positiveText: String? = null, positiveAction: ((DialogInterface) -> Unit)? = null,
        negativeText: String? = null, negativeAction: ((DialogInterface) -> Unit)? = null,
        neutralText: String? = null, neutralAction: ((DialogInterface) -> Unit)? = null) {
        val builder = AlertDialog.Builder(context);
        builder.setTitle(title)
        builder.setMessage(message)
        positiveAction?.let {
            // The listener ignores the button index and passes the dialog to the action, so the
            // caller can dismiss it or use it further.
            builder.setPositiveButton(positiveText) { di, _ ->
                it(di)
            }
        }
        neutralAction?.let {
            builder.setNeutralButton(neutralText) { di, _ ->
                it(di)
            }
        }
        negativeAction?.let {
            builder.setNegativeButton(negativeText) { di, _ ->
                it(di)
            }
        }
        builder.create()
        builder.show()
    }

    /**
     * Null text ids stay null, so each button follows the same action-only rule as the string
     * overload.
     */
    fun show(context: Context, titleId: Int, messageId: Int,
             positiveTextId: Int? = null, positiveAction: ((DialogInterface) -> Unit)? = null,
             negativeTextId: Int? = null, negativeAction: ((DialogInterface) -> Unit)? = null,
             neutralTextId: Int? = null, neutralAction: ((DialogInterface) -> Unit)? = null,
             iconId: Int? = null) {
        val title = context.getString(titleId)
        val message = context.getString(messageId)
        show(context, title, message,
            positiveTextId?.let { context.getString(it) }, positiveAction,
            negativeTextId?.let { context.getString(it) }, negativeAction,
            neutralTextId?.let { context.getString(it) }, neutralAction,
        )
    }

    fun showText(context: Context, title: String, message: String) {
        // The OK label comes from the platform's own string resources, and no negative or neutral
        // button is added.
        show(context, title, message,
            context.getString(android.R.string.ok), { dialog ->
                dialog.dismiss()
            })
    }

    fun showText(context: Context, titleId: Int, messageId: Int) {
        val title = context.getString(titleId)
        val message = context.getString(messageId)
        show(context, title, message,
            context.getString(android.R.string.ok), { dialog ->
                dialog.dismiss()
            })
    }

    fun confirm(context: Context, title: String? ,
                message: String,
                positiveAction: (DialogInterface) -> Unit,
                positiveText: String? = null,
                negativeAction: ((DialogInterface) -> Unit)? = null,
                negativeText: String? = null
    ) {
        // A null title falls back to the confirm string from the imported R. The Cancel button
        // always appears, because a missing negative action is replaced by one that only dismisses
        // the dialog.
        show(context, title?:context.getString(R.string.confirm),
            message,
            positiveText?:context.getString(android.R.string.ok), positiveAction,
            negativeText?:context.getString(android.R.string.cancel),
            negativeAction?: {
                it.dismiss()
            }
            )
    }

    fun confirm(context: Context, titleId: Int?,
                message: Int,
                positiveAction: (DialogInterface) -> Unit,
                positiveTextId: Int? = null,
                negativeAction: ((DialogInterface) -> Unit)? = null,
                negativeTextId: Int? = null
    ) {
        // The elvis results are Ints, so this call resolves to the resource-id show overload,
        // which turns them into strings.
        show(context, titleId?:R.string.confirm,
            message,
            positiveTextId?:android.R.string.ok, positiveAction,
            negativeTextId?:android.R.string.cancel,
            negativeAction?: {
                it.dismiss()
            }
        )
    }
}
