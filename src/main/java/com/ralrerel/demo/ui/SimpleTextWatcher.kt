/*
 * Reduces TextWatcher to one callback that gets the whole current text on each change, or an empty
 * string when null; the other hooks do nothing.
 */
package com.ralrerel.demo.ui

import android.text.Editable
import android.text.TextWatcher

private class SimpleTextWatcher(
    private val changed: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        changed(s?.toString() ?: "")
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
