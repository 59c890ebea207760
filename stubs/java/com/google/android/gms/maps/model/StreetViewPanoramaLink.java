/* Stand-in for the Google Maps SDK's StreetViewPanoramaLink (stubs/): a link to a neighbouring
 * panorama. The stand-in panoramas have no neighbours, so none is ever made. Not the real SDK. */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLink {
    public final String panoId;
    public final float bearing;

    StreetViewPanoramaLink(String panoId, float bearing) {
        this.panoId = panoId;
        this.bearing = bearing;
    }
}
