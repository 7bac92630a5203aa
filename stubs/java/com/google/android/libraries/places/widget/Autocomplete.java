// Stand-in for the Google Places SDK (com.google.android.libraries.places): the result Intent carries plain extras.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    /** Extras of a RESULT_OK Intent: String name, double latitude and longitude. */
    public static Place getPlaceFromIntent(Intent data) {
        return new Place(data.getStringExtra("name"),
                new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
    }

    /** Extra of a RESULT_ERROR Intent: String statusMessage. */
    public static Status getStatusFromIntent(Intent data) {
        // The status code is fixed at 13 whatever the Intent holds.
        return new Status(13, data.getStringExtra("statusMessage"));
    }

    public static class IntentBuilder {
        /**
         * The mode, fields and country are ignored; the built Intent only names
         * AutocompleteActivity.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setCountry(String country) {
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
