/*
 * Shows one-button message dialogs, either from plain text or, through showDialogMessage, from a
 * string resource.
 */
package mobile.saku.laundry.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object Alert {

    /* Shows a message with an OK button; nothing is shown over a finishing activity */
    fun dialog(context: Context, message: String) {
        // A dialog cannot attach to a closing window, so the message is dropped instead of shown.
        if (context is Activity && context.isFinishing) return
        AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}

fun showDialogMessage(context: Context, resId: Int) = Alert.dialog(context, getResourcesString(context, resId))
