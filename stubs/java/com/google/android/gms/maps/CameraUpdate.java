/* Stand-in for the Google Maps SDK's CameraUpdate (stubs/): a change to a map camera, applied by
 * GoogleMap.moveCamera / animateCamera to the current CameraPosition. Not the real SDK. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition applyTo(CameraPosition current) {
        return change.apply(current);
    }
}
