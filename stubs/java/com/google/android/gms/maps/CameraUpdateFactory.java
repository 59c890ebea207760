/* Stand-in for the Google Maps SDK's CameraUpdateFactory (stubs/): builds CameraUpdates. newLatLng
 * keeps zoom, tilt and bearing and moves the target; newCameraPosition replaces the camera.
 * Not the real SDK. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        Objects.requireNonNull(cameraPosition, "cameraPosition must not be null");
        return new CameraUpdate(current -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        Objects.requireNonNull(latLng, "latLng must not be null");
        return new CameraUpdate(current -> new CameraPosition.Builder(current).target(latLng).build());
    }
}
