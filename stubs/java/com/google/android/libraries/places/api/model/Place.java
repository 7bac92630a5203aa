// Stand-in for the Google Places SDK (com.google.android.libraries.places).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final String name;
    private final LatLng latLng;

    /**
     * A public constructor here; the SDK builds a Place through Place.builder().
     */
    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field { ID, NAME, ADDRESS, LAT_LNG }
}
