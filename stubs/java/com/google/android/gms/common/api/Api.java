// Stand-in for Google Play services base (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

public final class Api {
}
