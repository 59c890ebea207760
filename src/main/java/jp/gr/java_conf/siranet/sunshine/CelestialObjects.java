/*
 * Holds the sky objects one view works with: the sun, the moon, the four cardinal points, and
 * spare SkyPoints whose direction callers set directly. Everything is built once in the
 * constructor from a Context, which supplies display names from string resources.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;

public class CelestialObjects {

    /**
     * A CelestialBody whose azimuth and altitude are set directly rather than computed from an
     * orbit.
     */
    public static class SkyPoint extends CelestialBody {
        public void setAzimuth(double azimuth) {
            this.azimuth = azimuth;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        /**
         * Starts at azimuth 0 and altitude 0, on the horizon.
         */
        SkyPoint() {
            azimuth = 0;
            altitude = 0;
        }

        SkyPoint(double azimuth, double altitude, String shortName) {
            this.azimuth = azimuth;
            this.altitude = altitude;
            this.shortName = shortName;
        }
    }

    EarthOrbit sunOrbit;        // 太陽の方位・高度表示部のための変数
    SkyPoint cardinalPoints[];
    SkyPoint horizonA;
    SkyPoint horizonB;
    SkyPoint planetPoint;
    SkyPoint starPoint;
    SkyPoint auxPointOne;
    SkyPoint auxPointTwo;
    SkyPoint auxPointThree;
    SkyPoint auxPointFour;
    Sun sun;
    MoonPosition moon;

    CelestialObjects(Context context) {
        moon = new MoonPosition(context);
        // Orbital elements are passed as fixed literal numbers; only the two names come from
        // resources.
        sunOrbit = new EarthOrbit(1.0, 0.0167, 0.002, 102.999, 174.828, 274.311, 2458400.5, 0.0, 0.0, context.getResources().getString(R.string.sun_obj_short_name), context.getResources().getString(R.string.sun_obj_long_name));
        sun = new Sun(context);
        horizonA = new SkyPoint();
        horizonB = new SkyPoint();
        planetPoint = new SkyPoint();
        starPoint = new SkyPoint();
        auxPointOne = new SkyPoint();
        auxPointTwo = new SkyPoint();
        auxPointThree = new SkyPoint();
        auxPointFour = new SkyPoint();
        // Azimuths 0, 90, 180 and 270 degrees are converted to radians with altitude 0, so the
        // points sit on the horizon in the order of the north, east, south and west names.
        cardinalPoints = new SkyPoint[]{new SkyPoint(0, 0, context.getResources().getString(R.string.north_point_short_name)), new SkyPoint(Math.toRadians(90), 0, context.getResources().getString(R.string.east_point_short_name)), new SkyPoint(Math.toRadians(180), 0, context.getResources().getString(R.string.south_point_short_name)), new SkyPoint(Math.toRadians(270), 0, context.getResources().getString(R.string.west_point_short_name))};
    }

}
