/*
 * Shared math for placing sky objects: two-axis rotations, Julian Date and sidereal time from a
 * Date, ecliptic xyz to right ascension and declination, and phone orientation to a horizontal
 * direction. Vector3 rotates itself in place by handing two of its axes to rotate2D and copying
 * the pair back. Results are in radians, while the obliquity and GAUSS_G constants are in degrees.
 */
package jp.gr.java_conf.siranet.sunshine;

import java.util.Date;

public abstract class Astronomy {
        public static class Vector3 {
                double x, y, z;
                /**
                 * Scratch pair reused by every rotation of this vector, so no array is allocated
                 * per call.
                 */
                double[] buffer = new double[2];

                Vector3(double x, double y, double z) {
                        this.x = x;
                        this.y = y;
                        this.z = z;
                }

                /**
                 * Each rotate method passes the two axes in a fixed order to rotate2D, so a
                 * positive theta turns x toward y, x toward z, and y toward z respectively.
                 */
                public void rotateZ(double theta) {
                        rotate2D(buffer, x, y, theta);
                        x = buffer[0];
                        y = buffer[1];
                }

                public void rotateY(double theta) {
                        rotate2D(buffer, x, z, theta);
                        x = buffer[0];
                        z = buffer[1];
                }

                public void rotateX(double theta) {
                        rotate2D(buffer, y, z, theta);
                        y = buffer[0];
                        z = buffer[1];
                }
        }

        public static class EquatorialCoords {
                double rightAscension;
                double declination;
        }

        public static class HorizontalCoords {
                double azimuth;
                double altitude;
        }

        /**
         * Degrees per day for a semi-major axis of 1; PlanetOrbit divides it by a to the power
         * 1.5.
         */
        final static double GAUSS_G = 0.9856091;


        /**
         * Rotate x and y by theta and store the result in output
         */
        public static void rotate2D(double[] output, double x, double y, double theta) {
                // Standard counterclockwise rotation: (1, 0) turned by π/2 gives (0, 1).
                output[0] = x * Math.cos(theta) - y * Math.sin(theta);
                output[1] = x * Math.sin(theta) + y * Math.cos(theta);
        }

        /**
         * Convert ecliptic coordinates to equatorial
         */
        public static EquatorialCoords eclipticToEquatorial(double x, double y, double z, Date date) {
                EquatorialCoords returnVal = new EquatorialCoords();
                double delta;
                Vector3 offset;
                final double TROPICAL_OBLIQUITY = 23.439291;
                double ra, dec;
                double julianDate, julianYears;

                julianDate = julianDate(date);
                // Julian years from the reference Julian Date 2451545; 3652.5 days later gives 10.
                julianYears = (julianDate - 2451545) / 365.25;

                offset = new Vector3(x, y, z);
                // The obliquity shrinks by 0.000130042 degrees per year, so 10 years gives
                // 23.43799 degrees before conversion to radians; tilting about x moves the
                // ecliptic frame to the equatorial one.
                offset.rotateX(Math.toRadians(TROPICAL_OBLIQUITY - julianYears * 0.000130042));
                delta = Math.sqrt(Math.pow(offset.x, 2) + Math.pow(offset.y, 2));
                dec = Math.atan2(offset.z, delta);
                // At the north pole right ascension is undefined, so it is fixed at 0.
                if (dec == 0.5 * Math.PI)
                        ra = 0;
                else
                        ra = Math.atan2(offset.y, offset.x);
                while (ra < 0) ra += 2 * Math.PI;

                // After the loop ra lies in [0, 2π); dec from atan2 with a non-negative second
                // argument lies in [-π/2, π/2].
                returnVal.rightAscension = ra;
                returnVal.declination = dec;
                return returnVal;
        }

        /**
         * sidereal time
         */
        public static double siderealTime(Date date) {
                // sidereal time in radians at the reference time
                final double SIDEREAL_TIME_EPOCH = 1.7557363710712912;
                // degrees per millisecond
                final double SIDEREAL_TIME_RATE = 4.178074625E-6;
                double sTime;
                // Milliseconds since the fixed reference instant times the rate gives degrees
                // turned; one day (86,400,000 ms) gives 360.9856 degrees, about 0.9856 beyond a
                // full turn.
                sTime = Math.toRadians((date.getTime() - 1514764800285.0) * SIDEREAL_TIME_RATE) + SIDEREAL_TIME_EPOCH;
                // Java's % keeps the dividend's sign, so dates before the reference instant give a
                // value in (-2π, 0].
                sTime %= 2 * Math.PI;
                return sTime;
        }

        /**
         * @param date
         * @return julian date
         */
        public static double julianDate(Date date) {
                // Milliseconds since the Unix epoch become days, then the epoch's Julian Date is
                // added; getTime() of 0 returns 2440587.5.
                return (date.getTime() / 86400000.0 + 2440587.500000);
        }

        /**
         * Compute horizontal coordinates by rotating the unit z vector
         *
         * @param coords horizontal coords to return
         */
        public static void orientationToHorizontal(HorizontalCoords coords, double azimuth, double pitch, double roll) {
                Vector3 offset = new Vector3(0, 0, 1);
                // The unit z vector is turned by roll, then pitch, then azimuth; changing
                // this order changes the result.
                offset.rotateY(-(roll + Math.PI));
                offset.rotateX(-pitch);
                offset.rotateZ(-azimuth);

                // Offset stays a unit vector through the rotations, so asin of z is the altitude.
                coords.altitude = Math.asin(offset.z);
                // atan2 returns (-π, π], so adding π puts the azimuth in (0, 2π].
                coords.azimuth = Math.PI + Math.atan2(-offset.x, -offset.y);
                if (coords.azimuth > 2 * Math.PI) coords.azimuth -= 2 * Math.PI;
        }

}
