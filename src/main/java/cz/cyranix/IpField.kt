/*
 * Limits an EditText to digits and dots for address entry. setup picks a URI keyboard without
 * suggestions and runs clean after every change.
 */
package cz.cyranix

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText

object IpField {

    fun setup(e: EditText) {
        e.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        e.addTextChangedListener(object : TextWatcher {
            private var busy = false
            private var pasted = false

            override fun beforeTextChanged(s: CharSequence, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence, a: Int, b: Int, c: Int) {
                // More than one character inserted at once is treated as a paste.
                pasted = c > 1
            }

            override fun afterTextChanged(s: Editable) {
                // clean edits the text, which fires this watcher again; busy stops that recursion.
                if (busy) return
                busy = true
                try {
                    clean(s, pasted)
                } finally {
                    busy = false
                }
            }
        })
    }

    fun clean(s: Editable, trimEnds: Boolean) {
        var i = s.length - 1
        while (i >= 0) {
            val c = s[i]
            when {
                c in '0'..'9' || c == '.' -> Unit
                c == ',' || c == ' ' || c == '\u00a0' -> {
                    if (i != 0 && (!trimEnds || s.subSequence(i + 1, s.length).toString().isNotBlank())) {
                        s.replace(i, i + 1, ".")
                    } else s.delete(i, i + 1)
                }
                else -> s.delete(i, i + 1)
            }
            i--
        }
    }
}
