/* Stand-in for the Google Maps SDK's UiSettings (stubs/): the map's on-screen controls and gesture
 * switches, held as flags (the stand-in map draws no controls). Defaults as the real map's: all on
 * except the zoom controls. Not the real SDK. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass = true;
    private boolean myLocationButton = true;
    private boolean rotateGestures = true;
    private boolean scrollGestures = true;
    private boolean tiltGestures = true;
    private boolean zoomGestures = true;
    private boolean zoomControls = false;
    private boolean mapToolbar = true;
    private boolean indoorLevelPicker = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isCompassEnabled() { return compass; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControls; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }

    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
    public boolean isIndoorLevelPickerEnabled() { return indoorLevelPicker; }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        scrollGestures = enabled;
        tiltGestures = enabled;
        zoomGestures = enabled;
    }
}
