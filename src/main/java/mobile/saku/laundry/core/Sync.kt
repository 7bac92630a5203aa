/*
 * isNeeded compares now with the time setSyncTime last stored under "syncTime_" plus the key. It
 * returns true once the given number of minutes has passed.
 */
package mobile.saku.laundry.core

import android.content.Context

/* Remembers when each kind of data was last synced */
object Sync {

    fun isNeeded(context: Context, key: String, minutes: Int): Boolean {
        val lastSync = Preferences(context).getLong("syncTime_$key")
        // For example, minutes 30 needs 1,800,000 ms since the stored time. The Long literal makes
        // the product a Long, so large minute counts don't overflow Int.
        return System.currentTimeMillis() - lastSync >= minutes * 60000L
    }

    fun setSyncTime(context: Context, key: String) {
        Preferences(context).set("syncTime_$key", System.currentTimeMillis())
    }
}
