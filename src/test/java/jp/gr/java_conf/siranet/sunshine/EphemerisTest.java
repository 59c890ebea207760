/*
 * Checks Sun and MoonPosition against reference values: the moon's longitude less the sun's at a
 * new and at a full moon, and altitude and azimuth at a fixed place and instant, within one degree
 * and 0.1 degree respectively.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/**
 * The sun's and the moon's positions that every screen rests on.
 */
public class EphemerisTest {

    /** The moon's ecliptic longitude less the sun's, in [0, 2π), as the phase views take it. */
    private static double elongation(String instant) {
        Date date = Date.from(java.time.Instant.parse(instant));
        MoonPosition moon = new MoonPosition();
        moon.computeAngle(date, new EarthOrbit());
        Sun sun = new Sun();
        sun.computeSunPosition(date);
        // Java's % keeps the dividend's sign, so a difference such as -0.1 stays -0.1 and is
        // shifted up by 2π below.
        double value = (moon.angle - sun.longitudeRad) % (2 * Math.PI);
        return value < 0 ? value + 2 * Math.PI : value;
    }

    @Test
    public void phaseInputIsNearZeroAtNewMoonAndNearPiAtFullMoon() {
        double newMoon = elongation("2024-01-11T11:57:00Z");
        // Near new moon the value may fall just below 2π instead of just above 0, so the distance
        // to the nearer end is checked.
        assertEquals(0, Math.min(newMoon, 2 * Math.PI - newMoon), Math.toRadians(1));
        assertEquals(Math.PI, elongation("2024-01-25T17:54:00Z"), Math.toRadians(1));
    }

    @Test
    public void sunAndMoonAltitudeAndAzimuthAtAKnownInstant() {
        // Tokyo, 2024-01-15 06:00 UTC: sun at altitude 17.55°, azimuth 226.10°; the moon's centre
        // (geocentric, refracted) at 46.16°, azimuth 173.61°.
        Date date = Date.from(java.time.Instant.parse("2024-01-15T06:00:00Z"));
        double lat = Math.toRadians(35.681236);
        double lng = Math.toRadians(139.767125);
        Sun sun = new Sun();
        sun.computeSunPosition(date);
        // Each body runs the same three steps in this order, and setFromEquatorial takes longitude
        // before latitude, both in radians.
        sun.updatePosition(date);
        sun.setFromEquatorial(lng, lat, date);
        assertEquals(17.55, Math.toDegrees(sun.altitude), 0.1);
        assertEquals(226.10, Math.toDegrees(sun.azimuth), 0.1);
        MoonPosition moon = new MoonPosition();
        moon.computeMoonPosition(date);
        moon.updatePosition(date);
        moon.setFromEquatorial(lng, lat, date);
        assertEquals(46.16, Math.toDegrees(moon.altitude), 0.1);
        assertEquals(173.61, Math.toDegrees(moon.azimuth), 0.1);
    }
}
