/*
 * Exercises StreetActivity, built from the intent recorded when MainActivity's street button is
 * clicked. The map and panorama helpers fetch their objects through the fragments' async callbacks
 * and drain the main looper so the callback has run before the captured value is read. The tests
 * move the panorama camera and the map as user gestures would. They check SunView's markers, the
 * direction arrow, the two-way link between map position, panorama position and stored latitude,
 * the expander, the back confirmation, and start-up with the map and panorama ready in either
 * order.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Street view with the sun markers, started from MainActivity's street button.
 */
@RunWith(RobolectricTestRunner.class)
public class StreetActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent streetIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.streetButton).performClick();
        // The launcher's recorded start is checked to be StreetActivity before it is reused, so
        // its extras reach the street screen just as the user's click would pass them.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StreetActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static StreetActivity startStreet() {
        StreetActivity street = Robolectric.buildActivity(StreetActivity.class, streetIntent()).setup().get();
        idle();
        return street;
    }

    private static GoogleMap map(StreetActivity activity) {
        // A one-element array lets the lambda store the map. It stays null if the callback has not
        // run by the time idle returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMap))
                .getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static StreetViewPanorama panorama(StreetActivity activity) {
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentStreetMap))
                .getStreetViewPanoramaAsync(p -> panorama[0] = p);
        idle();
        return panorama[0];
    }

    /** Draws the view into a recording canvas and counts the discs drawn. */
    private static int discsDrawn(SunView view) {
        // A new bitmap of the view's size backs a canvas whose shadow records each circle drawn,
        // so the count equals the discs drawn in one draw pass.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    private static StreetActivity.Marker currentSun(SunView view) {
        for (int i = 0; i < view.markerCount; i++) {
            // Only entries below markerCount are valid. The first marker of kind 4 is returned, or
            // null when none was placed.
            if (view.markers[i].kind == 4) {
                return view.markers[i];
            }
        }
        return null;
    }

    @Test
    public void streetViewPlacesSunMarkersAndKeepsMapAndPanoramaInStep() {
        StreetActivity activity = startStreet();
        StreetViewPanorama panorama = panorama(activity);
        GoogleMap map = map(activity);
        SunView sunView = activity.findViewById(R.id.sunView);
        assertEquals(new LatLng(35.681236, 139.767125), panorama.getLocation().position);

        // Facing south-east, the morning parts of the winter, the day's and the summer paths lie
        // ahead: hourly markers in three colours with screen points, one disc drawn for each.
        panorama.moveCameraByGesture(new StreetViewPanoramaCamera(0, 10, 135));
        assertEquals(135, ((ArrowView) activity.findViewById(R.id.directionArrowView)).getBearing(), 1e-6);
        Set<Integer> pathColours = new HashSet<>();
        for (int i = 0; i < sunView.markerCount; i++) {
            assertNotNull(sunView.markers[i].point);
            // Kind 1 markers are counted by colour. Three distinct colours mean that each of the
            // three paths placed at least one marker ahead.
            if (sunView.markers[i].kind == 1) {
                pathColours.add(sunView.markers[i].color);
            }
        }
        assertEquals(3, pathColours.size());
        // The view draws exactly one circle per placed marker.
        assertEquals(sunView.markerCount, discsDrawn(sunView));

        // A drag on the map moves the panorama there; a panorama move recentres the map.
        LatLng osaka = new LatLng(34.6937, 135.5023);
        // A map gesture moves the panorama to the new centre and stores the latitude in radians in
        // Storage, which is checked here in degrees.
        map.moveCameraByGesture(CameraUpdateFactory.newLatLng(osaka));
        idle();
        assertEquals(osaka, panorama.getLocation().position);
        assertEquals(34.6937, Math.toDegrees(Storage.getInstance().getLatitude()), 1e-9);
        LatLng kyoto = new LatLng(35.0116, 135.7681);
        // Setting the panorama position fires its change listener, which recentres the map on the
        // same point.
        panorama.setPosition(kyoto, StreetViewSource.OUTDOOR);
        idle();
        assertEquals(kyoto, map.getCameraPosition().target);

        // The expander hides the map panel and shows it again.
        activity.findViewById(R.id.expanderImageView).performClick();
        // Weight 0 collapses the split panel; the second click restores it to 0.5.
        assertEquals(0.0f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.layoutSplit).getLayoutParams()).weight, 0);
        activity.findViewById(R.id.expanderImageView).performClick();
        assertEquals(0.5f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.layoutSplit).getLayoutParams()).weight, 0);

        // Back asks first; only the positive answer leaves.
        activity.onBackPressed();
        // Back opens a dialog instead of finishing. The activity is finishing only after the
        // positive button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapAndPanoramaReadyInEitherOrderKeepTheViewsInStep() {
        LatLng tokyo = new LatLng(35.681236, 139.767125);
        // The map is ready before the panorama: the panorama still gets the place.
        GoogleMap[] readyMap = new GoogleMap[1];
        // A map from a separate fragment is handed to onMapReady right after create, before the
        // activity's own panorama is ready, to force the map-first order.
        new SupportMapFragment().getMapAsync(m -> readyMap[0] = m);
        idle();
        // Only create runs here, so the later life-cycle steps have not happened when the order is
        // forced.
        StreetActivity activity = Robolectric.buildActivity(StreetActivity.class, streetIntent()).create().get();
        activity.onMapReady(readyMap[0]);
        idle();
        assertEquals(tokyo, panorama(activity).getLocation().position);

        // The panorama reports its place before the map is ready: the map opens there.
        activity = Robolectric.buildActivity(StreetActivity.class, streetIntent()).create().get();
        // The field is read by reflection. Running one task at a time stops as soon as the
        // panorama is set, before the map is ready.
        while (ReflectionHelpers.getField(activity, "streetViewPanorama") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();   // up to the panorama's ready callback
        }
        // A location change arrives before the map exists. The map opened afterwards must be
        // centred on that position, so the activity has to keep it until the map is ready.
        activity.onStreetViewPanoramaChange(new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], tokyo, "tokyo"));
        assertEquals(tokyo, map(activity).getCameraPosition().target);
    }

    @Test
    public void currentSunIsPlacedOnlyWhenAheadOfTheCamera() {
        // Tokyo, 2024-12-21 11:40 JST: the sun is due south, about 31° high.
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        noon.clear();
        noon.set(2024, Calendar.DECEMBER, 21, 11, 40);
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
                .putBoolean("dateTime", true).putLong("calendar", noon.getTimeInMillis()).commit();
        StreetActivity activity = startStreet();
        StreetViewPanorama panorama = panorama(activity);
        SunView sunView = activity.findViewById(R.id.sunView);

        // Bearing 180 faces south, where the sun stands at that moment.
        panorama.moveCameraByGesture(new StreetViewPanoramaCamera(0, 0, 180));
        StreetActivity.Marker sun = currentSun(sunView);
        assertNotNull(sun);
        // Straight ahead: on the view's vertical centre line.
        assertEquals(sunView.getWidth() / 2.0, sun.point.x, 3);
        // Facing north it is behind the camera ...
        panorama.moveCameraByGesture(new StreetViewPanoramaCamera(0, 0, 0));
        assertNull(currentSun(sunView));
        // ... unless the camera looks up steeply enough to have it ahead.
        panorama.moveCameraByGesture(new StreetViewPanoramaCamera(0, 80, 0));
        assertNotNull(currentSun(sunView));
    }
}
