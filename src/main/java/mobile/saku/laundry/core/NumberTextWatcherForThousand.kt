/*
 * Reformats an EditText into digit groups after each change.
 */
package mobile.saku.laundry.core

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/* Groups the digits with "." while typing: 1000000 shows as 1.000.000 */
class NumberTextWatcherForThousand(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Only dots are removed, so any other characters stay in and are grouped along with the
        // digits.
        val digits = s.toString().replace(".", "")
        val grouped = digits.reversed().chunked(3).joinToString(".").reversed()
        // The setText below would call this watcher again, so it is removed first. This equality
        // check ends any other repeat.
        if (grouped == s.toString()) return
        editText.removeTextChangedListener(this)
        editText.setText(grouped)
        // The cursor moves to the end because the dots change the length: typing 1234 gives 1.234.
        editText.setSelection(grouped.length)
        editText.addTextChangedListener(this)
    }
}
