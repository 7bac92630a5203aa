/*
 * Wraps the app's single SharedPreferences file with typed getters that return empty defaults and
 * set operators that write asynchronously. Every instance opens the same file, so screens that
 * create their own instance still see each other's values.
 */
package mobile.saku.laundry.core

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class Preferences(context: Context) {

    @JvmField
    val preferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun getPreferences() = preferences

    /**
     * A missing key reads as an empty string, 0 or false, so an unset key cannot be told apart
     * from a stored empty value.
     */
    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun getInt(key: String) = preferences.getInt(key, 0)

    fun getBoolean(key: String) = preferences.getBoolean(key, false)

    fun getLong(key: String) = preferences.getLong(key, 0L)

    /* Stored as a Float, read as a Double for Utils.addThousandSeparator */
    fun getFloat(key: String) = preferences.getFloat(key, 0f).toDouble()

    /**
     * apply writes to disk in the background. A read right after, through any instance, already
     * sees the new value.
     */
    operator fun set(key: String, value: String) = preferences.edit().putString(key, value).apply()

    operator fun set(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    operator fun set(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    operator fun set(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    operator fun set(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()

    fun delete(key: String) = preferences.edit().remove(key).apply()

    /* appVersion belongs to the install (App writes it at start), not to the session */
    fun clear() = preferences.edit().clear().putString("appVersion", getString("appVersion")).apply()

    /* The customer's cart ({service, quantity, pcs} each) as a JSON array under "products" */
    fun saveProducts(products: ArrayList<JsonObject>) {
        val array = JsonArray()
        products.forEach { array.add(it) }
        set("products", array.toString())
    }
}
