/* Stand-in for the Google Maps SDK's StreetViewPanoramaCamera (stubs/): the panorama's viewing
 * direction. bearing in degrees clockwise from north, normalized into [0, 360); tilt in degrees
 * from the horizon (up positive) in [-90, 90]; zoom >= 0 (each level halves the field of view).
 * Not the real SDK. */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        if (!(tilt >= -90.0f && tilt <= 90.0f)) {
            throw new IllegalArgumentException("Tilt needs to be between -90 and 90 inclusive: " + tilt);
        }
        this.zoom = Math.max(0.0f, zoom);
        this.tilt = tilt + 0.0f;
        float b = bearing % 360.0f;
        if (b < 0.0f) b += 360.0f;
        if (b >= 360.0f) b = 0.0f;
        this.bearing = b + 0.0f;
    }

    public StreetViewPanoramaOrientation getOrientation() {
        return new StreetViewPanoramaOrientation(tilt, bearing);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StreetViewPanoramaCamera)) return false;
        StreetViewPanoramaCamera c = (StreetViewPanoramaCamera) o;
        return Float.compare(zoom, c.zoom) == 0 && Float.compare(tilt, c.tilt) == 0
                && Float.compare(bearing, c.bearing) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(zoom, tilt, bearing);
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaCamera{zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
