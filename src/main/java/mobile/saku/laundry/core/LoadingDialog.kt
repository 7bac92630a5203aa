/*
 * A bare spinner dialog: no title, a progress bar as content and a transparent window background.
 */
package mobile.saku.laundry.core

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

class LoadingDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun dismissIfNeeded() {
        // Safe to call on a dialog that was never shown or is already closed; it then does
        // nothing.
        if (isShowing) dismiss()
    }
}
