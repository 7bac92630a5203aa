/*
 * Switches the language by setting the default locale and updating the resource configurations.
 */
package mobile.saku.laundry.core

import android.content.Context
import java.util.Locale

object LocaleHelper {

    /* Applies the language ("en" or "in") to the context and to the application */
    fun setLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        // A set is used, so when the context is the application itself its resources are updated
        // only once. Screens already drawn keep their text until recreated.
        for (resources in setOf(context.resources, context.applicationContext.resources)) {
            val configuration = resources.configuration
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return context
    }
}
