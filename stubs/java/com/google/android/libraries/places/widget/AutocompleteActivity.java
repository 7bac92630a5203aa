// Stand-in for the Google Places SDK (com.google.android.libraries.places): no search screen.
package com.google.android.libraries.places.widget;

import android.app.Activity;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;
}
