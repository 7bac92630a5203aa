// Stand-in for Google Maps (com.google.android.gms.maps).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    /**
     * Always reports success and initializes nothing.
     */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
