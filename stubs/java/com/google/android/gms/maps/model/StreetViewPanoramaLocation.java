/* Stand-in for the Google Maps SDK's StreetViewPanoramaLocation (stubs/): where a panorama is
 * (position), its id and its links to neighbouring panoramas. Not the real SDK. */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final StreetViewPanoramaLink[] links;
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position, String panoId) {
        this.links = links;
        this.position = position;
        this.panoId = panoId;
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaLocation{panoId=" + panoId + ", position=" + position + "}";
    }
}
