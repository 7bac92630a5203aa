// Stand-in for Google Maps (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
