/* Stand-in for Google Play services' FusedLocationProviderClient (stubs/): the app only obtains
 * one, so it is just a handle on its Context; no location members are declared. Not the real SDK. */
package com.google.android.gms.location;

import android.content.Context;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }
}
