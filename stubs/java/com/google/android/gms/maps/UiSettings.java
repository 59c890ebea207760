/* Stand-in for the Google Maps SDK's UiSettings (stubs/): the map's on-screen controls and gesture
 * switches the app sets, held as flags (the stand-in map draws no controls). Defaults as the real
 * map's: all on except the zoom controls. Not the real SDK. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass = true;
    private boolean myLocationButton = true;
    private boolean rotateGestures = true;
    private boolean zoomControls = false;
    private boolean mapToolbar = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
}
