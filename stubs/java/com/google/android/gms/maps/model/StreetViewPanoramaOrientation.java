/* Stand-in for the Google Maps SDK's StreetViewPanoramaOrientation (stubs/): a direction seen from
 * the panorama, bearing (degrees clockwise from north, normalized into [0, 360)) and tilt (degrees
 * above the horizon, in [-90, 90]), with its Builder. Not the real SDK. */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaOrientation {
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaOrientation(float tilt, float bearing) {
        if (!(tilt >= -90.0f && tilt <= 90.0f)) {
            throw new IllegalArgumentException("Tilt needs to be between -90 and 90 inclusive: " + tilt);
        }
        this.tilt = tilt + 0.0f;
        float b = bearing % 360.0f;
        if (b < 0.0f) b += 360.0f;
        if (b >= 360.0f) b = 0.0f;
        this.bearing = b + 0.0f;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * There is no equals or hashCode here. Two orientations with the same tilt and bearing
     * therefore compare unequal, unlike the real class, which compares them by value.
     */
    @Override
    public String toString() {
        return "StreetViewPanoramaOrientation{tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private float bearing;
        private float tilt;

        public Builder() {
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public StreetViewPanoramaOrientation build() {
            return new StreetViewPanoramaOrientation(tilt, bearing);
        }
    }
}
