/* Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback (stubs/). Not the real SDK. */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
