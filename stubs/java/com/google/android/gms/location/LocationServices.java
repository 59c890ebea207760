/* Stand-in for Google Play services' LocationServices (stubs/): hands out the fused location
 * client. Not the real SDK. */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
