/*
 * Tests three pure calculations behind the AR camera screen without starting an activity.
 * computeFitScale gives the scale that fits one size into another. OrientationFilter smooths
 * successive azimuth, pitch and roll samples in radians. SkyPoint.projectHorizon maps an azimuth
 * and altitude to screen coordinates for a device orientation and flags points that lie behind the
 * view.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the AR camera screen rests on: fitting the preview, smoothing the orientation and
 * projecting a sky direction onto the view.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyGeometryTest {

    @Test
    public void fitScaleIsTheSmallerRatioAndZeroForAnEmptySize() {
        // The scale is the smaller of the width and height ratios. With 1080/1080 = 1 and
        // 2000/1920 ≈ 1.04 the result is 1; with 1 and 960/1920 = 0.5 it is 0.5. A zero dimension
        // gives exactly 0.
        assertEquals(1.0f, CameraBaseActivity.computeFitScale(new Size(1080, 1920), new Size(1080, 2000)), 1e-6);
        assertEquals(0.5f, CameraBaseActivity.computeFitScale(new Size(1080, 1920), new Size(1080, 960)), 1e-6);
        assertEquals(0.0f, CameraBaseActivity.computeFitScale(new Size(0, 1920), new Size(1080, 2000)), 0);
    }

    @Test
    public void orientationFilterAveragesSmallSwingsAndResetsAfterAJumpOver20Degrees() {
        OrientationFilter filter = new OrientationFilter();
        float[] steady = {0.5f, -0.3f, 0.2f};
        float[] out = null;
        // Five identical samples fill the filter with one heading, so the output equals the input.
        for (int i = 0; i < 5; i++) {
            out = filter.toEulerAngles(steady);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(steady[i], out[i], 1e-5);
        }
        // 10° off: averaged with the samples held, so between the two headings.
        float azimuth = filter.toEulerAngles(new float[]{0.5f + (float) Math.toRadians(10), -0.3f, 0.2f})[0];
        // The result lies strictly between the old heading and the new one, less a small margin.
        // This shows the new sample was averaged in rather than taken as it is.
        assertTrue(0.5f < azimuth && azimuth < 0.5f + Math.toRadians(10) - 1e-3);
        // 40° off, over 20° from the average: it starts again from the new sample.
        float[] jump = {0.5f + (float) Math.toRadians(40), -0.3f, 0.2f};
        // A 40° jump, more than 20° from the average, discards the held samples, so the output is
        // the new sample itself.
        assertEquals(jump[0], filter.toEulerAngles(jump)[0], 1e-5);
    }

    @Test
    public void projectHorizonPlacesPointsAboveAndBelowTheViewCentreAndDropsThoseBehind() {
        // Device upright facing east, as SkyView passes the storage orientation: azimuth, pitch, roll.
        double azimuth = Math.toRadians(90);
        double pitch = Math.toRadians(-90);
        double roll = 0;
        CelestialObjects.SkyPoint above = new CelestialObjects.SkyPoint(Math.toRadians(90), Math.toRadians(10), "");
        above.projectHorizon(azimuth, pitch, roll);
        assertTrue(above.aboveHorizon);
        // A point straight ahead at azimuth 90° lands on the vertical centre line, x = 0. Its y is
        // the sine of its altitude, sin 10° ≈ 0.174.
        assertEquals(0, above.screenX, 1e-9);
        assertEquals(Math.sin(Math.toRadians(10)), above.screenY, 1e-9);
        CelestialObjects.SkyPoint below = new CelestialObjects.SkyPoint(Math.toRadians(120), Math.toRadians(-10), "");
        below.projectHorizon(azimuth, pitch, roll);
        // A point 10° below the horizon but in front still has aboveHorizon true, so the flag
        // marks being in front of the view, not the altitude. Its y is −sin 10°.
        assertTrue(below.aboveHorizon);
        assertTrue(below.screenX > 0);   // south of east is to the right
        assertEquals(-Math.sin(Math.toRadians(10)), below.screenY, 1e-9);
        CelestialObjects.SkyPoint behind = new CelestialObjects.SkyPoint(Math.toRadians(270), Math.toRadians(10), "");
        behind.projectHorizon(azimuth, pitch, roll);
        // Azimuth 270° is directly behind an east-facing view, so the flag is false.
        assertFalse(behind.aboveHorizon);
    }
}
