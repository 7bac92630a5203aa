/*
 * Queries the contacts provider for phone numbers whose display name starts with a prefix, sorted
 * by name.
 */
package mobile.saku.laundry.core

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds.Phone

object ContactHelper {

    /* Phone contacts whose name starts with startsWith, on the first row: 1 = name, 2 = number */
    fun getContactCursor(contentResolver: ContentResolver, startsWith: String): Cursor? {
        val projection = arrayOf(Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        // The prefix is a bound argument, but % and _ in it still act as LIKE wildcards. An empty
        // prefix matches every contact.
        val cursor = contentResolver.query(Phone.CONTENT_URI, projection, "${Phone.DISPLAY_NAME} LIKE ?", arrayOf("$startsWith%"), "${Phone.DISPLAY_NAME} ASC")
        // The cursor comes back on its first row, so callers read that row before moving.
        cursor?.moveToFirst()
        return cursor
    }
}
