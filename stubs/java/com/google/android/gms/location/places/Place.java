// Stand-in for the legacy Google Places API (com.google.android.gms.location.places).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();

    CharSequence getName();
}
