/*
 * Opens the sun path diagram from Settings. It checks that the view draws the very path arrays the
 * activity computed, that today's path has 144 points, and that the summer and winter paths peak
 * near Tokyo's solstice altitudes. The save button's create-document request is answered with a
 * temporary file, which must then decode as a 768 by 768 image.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The sun path diagram and its PNG, from Settings' sun path button. */
@RunWith(RobolectricTestRunner.class)
public class SunPathDiagramTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static double highest(Astronomy.HorizontalCoords[] path) {
        // Starting at −π, below any altitude in radians, makes the result the true maximum of a
        // non-empty path. It is returned in degrees for comparison with the expected values.
        double highest = -Math.PI;
        for (Astronomy.HorizontalCoords point : path) {
            highest = Math.max(highest, point.altitude);
        }
        return Math.toDegrees(highest);
    }

    @Test
    public void diagramDrawsTodaySummerAndWinterAndSaveWritesA768Png() throws Exception {
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        SunPathDiagramActivity activity = SettingsScreens.click(settings, R.id.sunPathButton, SunPathDiagramActivity.class).get();

        SunPathDiagramView diagram = activity.findViewById(R.id.diagram);
        // assertSame checks identity, so the view must hold the activity's own arrays.
        assertSame(activity.todayPath, diagram.todayPath);
        assertSame(activity.summerPath, diagram.summerPath);
        assertSame(activity.winterPath, diagram.winterPath);
        // 144 points is one every ten minutes over 24 hours.
        assertEquals(144, diagram.todayPath.length);
        // Tokyo: the summer path peaks near 77.8°, the winter one near 30.9°.
        assertEquals(77.8, highest(diagram.summerPath), 1.5);
        assertEquals(30.9, highest(diagram.winterPath), 1.5);

        activity.findViewById(R.id.save).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("image/png", request.intent.getType());
        File file = folder.newFile("SunPathDiagram.png");
        // Returning the file's URI as the result makes the activity write the image there.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(768, png.getWidth());
        assertEquals(768, png.getHeight());
    }
}
