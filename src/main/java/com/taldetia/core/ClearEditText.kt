package com.taldetia.core

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.MotionEvent
import com.taldetia.shishunlogistic.R

/**
 * Shows a clear button at the end while it is enabled and holds text; a tap on it empties the text.
 */
class ClearEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    // Also called from the super constructor (setText, android:enabled), so it uses no field of
    // this class.
    private fun updateClearButton() {
        val show = isEnabled && length() > 0
        val drawables = compoundDrawables
        if (show == (drawables[2] != null)) return
        val clear = if (show) ContextCompat.getDrawable(context, R.drawable.ic_clear) else null
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], clear, drawables[3])
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        updateClearButton()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateClearButton()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null
            && event.x >= width - totalPaddingRight) {
            setText("")
        }
        return super.onTouchEvent(event)
    }
}
