package jp.gr.java_conf.siranet.sunshine;

import java.util.Date;

public abstract class CelestialBody {

    /**
     * All angles below are in radians. The screen fields hold −9999 while a projection finds the
     * body below the horizon.
     */
    boolean aboveHorizon;
    double azimuth;        // angular distance from north
    double altitude;        // angular distance from horizon
    double screenX;        // projected coordinates
    double screenY;
    double distance;
    double longitude;
    double latitude;
    String shortName;
    String longName;
    double magnitude;
    double apparentDiameter;
    Date date;

    CelestialBody() {
    }

    /**
     * Copies only the horizontal and screen fields; the ecliptic values, a moon's parallax and
     * the names are left unchanged.
     */
    public void copyFrom(CelestialBody other) {
        this.aboveHorizon = other.aboveHorizon;
        this.azimuth = other.azimuth;
        this.altitude = other.altitude;
        this.screenX = other.screenX;
        this.screenY = other.screenY;
        this.distance = other.distance;
    }

    /**
     * Each call adds refraction to altitude again, so call it only once per freshly computed
     * altitude. With h the altitude in degrees, the shift is 0.0167 / tan(h + 8.6 / (h + 4.4))
     * degrees, about 0.49° at h = 0. At h = −4.4 the inner division is by zero.
     */
    public void applyRefraction() {
        double refraction;
        refraction = 0.0167 / Math.tan(Math.toRadians(Math.toDegrees(altitude) + (8.6 / (Math.toDegrees(altitude) + 4.4))));
        altitude = altitude + Math.toRadians(refraction);
    }

    /**
     * Uses this body's longitude and latitude fields (right ascension and declination) in radians,
     * so set them first. The branch for an observer on the equator avoids dividing by
     * sin(observerLatitude) = 0, but cos(altitude) = 0 at the zenith still divides by zero.
     * Azimuth ends in [0, 2π], and refraction is applied last.
     */
    public void setFromEquatorial(double observerLongitude, double observerLatitude, Date date) {
        double hourAngle;
        double sinLat;
        double cosLat;

        sinLat = Math.sin(observerLatitude);
        cosLat = Math.cos(observerLatitude);
        hourAngle = Astronomy.siderealTime(date) + observerLongitude - longitude;
        // Java's % keeps the sign, so hourAngle may stay negative; it is only used through sin and
        // cos.
        hourAngle = hourAngle % (2 * Math.PI);
        altitude = Math.asin(Math.sin(latitude) * sinLat + Math.cos(latitude) * cosLat * Math.cos(hourAngle));
        if (observerLatitude != 0) {
            azimuth = (Math.cos(latitude) * Math.cos(hourAngle) - cosLat * Math.sin(altitude)) / (sinLat * Math.cos(altitude));
        } else
            azimuth = -Math.sin(latitude) / Math.cos(altitude);
        azimuth = Math.atan2(Math.cos(latitude) * Math.sin(hourAngle) / Math.cos(altitude), (azimuth)) + Math.PI;
        applyRefraction();
    }

    /**
     * The distance parameter hides the field, and on success the field receives the scale factor
     * instead. Here x points toward azimuth 90°, y toward azimuth 0 and z up, then the vector is
     * turned by locationBearing degrees.
     */
    public void projectPerspective(final float locationBearing, float tilt, double distance) {
        double scaleFactor;
        aboveHorizon = false;
        screenX = -9999;
        screenY = -9999;
        Astronomy.Vector3 point = new Astronomy.Vector3(Math.cos(Math.PI / 2 - azimuth) * Math.cos(altitude), Math.sin(Math.PI / 2 - azimuth) * Math.cos(altitude), Math.sin(altitude));
        point.rotateZ(Math.toRadians(locationBearing));
        // Rotating about z keeps z unchanged, so this test means altitude ≥ 0. Below that, the
        // −9999 values and aboveHorizon false remain.
        if (point.z >= 0) {
            aboveHorizon = true;
            final double tiltRadians = Math.toRadians(tilt);
            scaleFactor = (distance - point.z) / (distance + point.y * Math.cos(Math.PI / 2 - tiltRadians) - point.z * Math.sin(Math.PI / 2 - tiltRadians));
            final double depth = point.y * distance * Math.cos(tiltRadians) / (distance + point.y * Math.sin(tiltRadians));
            screenX = point.x * scaleFactor;
            // This divides by point.y, so a point with y = 0 after rotation gives an infinite or
            // NaN screenY.
            screenY = depth * (point.y + point.z * Math.tan(tiltRadians)) / point.y;
            this.distance = scaleFactor;
        }
    }

    /**
     * Works like projectPerspective but with z forced to 0. Every body therefore counts as above
     * the horizon, and altitude only shortens the horizontal vector by cos(altitude).
     */
    public void projectFlat(final float locationBearing, float tilt, double distance) {
        double scaleFactor;
        aboveHorizon = false;
        screenX = -9999;
        screenY = -9999;
        Astronomy.Vector3 point = new Astronomy.Vector3(Math.cos(Math.PI / 2 - azimuth) * Math.cos(altitude), Math.sin(Math.PI / 2 - azimuth) * Math.cos(altitude), 0);
        point.rotateZ(Math.toRadians(locationBearing));
        if (point.z >= 0) {
            aboveHorizon = true;
            final double tiltRadians = Math.toRadians(tilt);
            scaleFactor = (distance - point.z) / (distance + point.y * Math.cos(Math.PI / 2 - tiltRadians) - point.z * Math.sin(Math.PI / 2 - tiltRadians));
            final double depth = point.y * distance * Math.cos(tiltRadians) / (distance + point.y * Math.sin(tiltRadians));
            screenX = point.x * scaleFactor;
            screenY = depth * (point.y + point.z * Math.tan(tiltRadians)) / point.y;
            this.distance = scaleFactor;
        }
    }

    /**
     * Unlike the other projections, this always overwrites screenX and screenY, even when viewDot
     * < 0 leaves aboveHorizon false. The parameters are the view's azimuth, pitch and roll.
     */
    public void projectHorizon(double viewAzimuth, double viewPitch, double viewRoll) {
        aboveHorizon = false;
        screenX = -9999;
        screenY = -9999;
        final double x = -Math.sin(azimuth - Math.PI) * Math.cos(altitude);
        final double y = -Math.cos(azimuth - Math.PI) * Math.cos(altitude);
        final double z = Math.sin(altitude);
        final double p = viewRoll + Math.PI;
        final double sl = Math.sin(viewAzimuth);
        final double cl = Math.cos(viewAzimuth);
        final double sh = Math.sin(viewPitch);
        final double ch = Math.cos(viewPitch);
        final double sp = Math.sin(p);
        final double cp = Math.cos(p);

        // rotate the unit vector of the object by the three angles
        screenX = -(x * cl * cp - y * sl * cp - x * sl * sh * sp - y * cl * sh * sp - z * ch * sp);
        screenY = x * sl * ch + y * cl * ch - z * sh;
        double viewDot = x * cl * sp - y * sl * sp + x * sl * sh * cp + y * cl * sh * cp + z * ch * cp;
        if (viewDot >= 0) aboveHorizon = true;
    }

}
