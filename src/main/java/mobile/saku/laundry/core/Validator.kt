/*
 * Form checks that read a view's current text and return whether it passes.
 */
package mobile.saku.laundry.core

import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import android.view.View

object Validator {

    /* Checks the length of text supplied */
    fun validateMinLength(view: View, length: Int): Boolean {
        // EditText extends TextView, so both branches read text the same way; a view that is not a
        // TextView throws ClassCastException.
        if (view is EditText) {
            // The length is measured after trimming, so "  ab " fails a minimum of 3.
            if (view.text.trim().length >= length) return true
        } else {
            if ((view as TextView).text.trim().length >= length) return true
        }
        return false
    }

    /** Checks whether the text is an email address. */
    fun validateEmail(editText: EditText): Boolean {
        // matches() requires the whole untrimmed text to fit the pattern, so a trailing space
        // fails.
        return Patterns.EMAIL_ADDRESS.matcher(editText.text).matches()
    }
}
