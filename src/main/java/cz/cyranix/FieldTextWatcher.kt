/*
 * Passes the text of an Android field to the callback after each edit, turning a null Editable
 * into an empty string.
 */
package cz.cyranix

import android.text.Editable
import android.text.TextWatcher

internal class FieldTextWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
}
