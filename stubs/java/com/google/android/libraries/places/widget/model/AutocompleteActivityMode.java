// Stand-in for the Google Places SDK (com.google.android.libraries.places).
package com.google.android.libraries.places.widget.model;

/**
 * The Places SDK enum also has FULLSCREEN, which this stub leaves out.
 */
public enum AutocompleteActivityMode { OVERLAY }
