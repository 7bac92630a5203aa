/*
 * Fetches a string resource by id, either passing the Context in or calling it on the Context.
 */
package mobile.saku.laundry.core

import android.content.Context

fun getResourcesString(context: Context, resId: Int): String = context.getString(resId)

/**
 * This JVM name is needed because the extension compiles to a static method taking the same
 * Context and int as the function above, so the two would clash.
 */
@JvmName("getResourcesStringOf")
fun Context.getResourcesString(resId: Int): String = getString(resId)
