// Stand-in for the Google Places SDK (com.google.android.libraries.places).
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns nothing here; the SDK returns a PlacesClient.
     */
    public static void createClient(Context context) {
    }
}
