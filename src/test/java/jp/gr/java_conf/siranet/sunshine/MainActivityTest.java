/*
 * Robolectric tests of MainActivity that start the screen and let its main looper run the start-up
 * work. They then check three things together: the Storage singleton, the map camera and
 * MappingView's marker count. Several tests first seed the shared preferences with a fixed day,
 * time zone or name-search grant, which the activity reads on start. Storage.getInstance is kept
 * between starts within a test, so the restart tests clear its fields by hand to act like a new
 * process. MappingView computes its markers in the background once it is drawn, so plottedMarkers
 * redraws and polls until the count settles.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start screen: storage set on start, the map and MappingView following it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup runs create, start and resume. Idling the main looper afterwards runs the work posted
     * during those steps, so the activity is fully set up before the caller reads it.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Draws MappingView as the screen's frames do (Robolectric draws no frames), which starts its
     * background computation, and waits for the count to settle.
     */
    private static int plottedMarkers(MainActivity activity) throws InterruptedException {
        MappingView view = activity.findViewById(R.id.mappingView);
        // The bitmap is sized to the laid-out view; a zero width or height would make createBitmap
        // throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // count starts at -1 so that the first round always runs, even when markerCount is 0.
        int count = -1;
        // Stops once two readings in a row agree, or after 50 rounds. That is about 10 s of real
        // sleeping, and each round also advances the looper by 200 ms.
        for (int i = 0; i < 50 && count != view.markerCount; i++) {
            count = view.markerCount;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            view.draw(canvas);
            Thread.sleep(200);
        }
        return view.markerCount;
    }

    /**
     * Reads the month and day in UTC and checks that the day lies in [firstDay, lastDay]. A failed
     * check reports the date's toString.
     */
    private static void assertNear(int month, int firstDay, int lastDay, Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        assertEquals(month, calendar.get(Calendar.MONTH));
        int day = calendar.get(Calendar.DATE);
        assertTrue(date.toString(), firstDay <= day && day <= lastDay);
    }

    /**
     * Stores the given day at 03:00 UTC, with dateTime set and the zone set to UTC, so the next
     * start uses that fixed day rather than now; month is a zero-based Calendar constant.
     */
    private static void storeDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day, 3, 0);
        SettingsScreens.prefs().edit()
                .putLong("calendar", calendar.getTimeInMillis()).putBoolean("dateTime", true).putString("timezoneId", "UTC").commit();
    }

    @Test
    public void freshStartFillsStorageAndPlotsTheSunPathForThePlace() throws Exception {
        MainActivity activity = start().get();
        Storage storage = Storage.getInstance();
        // Storage keeps the place in radians, and a fresh start falls back to these default
        // coordinates; the test converts them to degrees and allows 1e-9.
        assertEquals(35.681236, Math.toDegrees(storage.getLatitude()), 1e-9);
        assertEquals(139.767125, Math.toDegrees(storage.getLongitude()), 1e-9);
        assertEquals(new LatLng(35.681236, 139.767125), activity.googleMap.getCameraPosition().target);
        // Within a day of the year's real solstices and equinoxes, whatever the year.
        assertNear(Calendar.MARCH, 19, 21, storage.getSpringCalendar());
        assertNear(Calendar.JUNE, 20, 22, storage.getSummerCalendar());
        assertNear(Calendar.SEPTEMBER, 21, 24, storage.getAutumnCalendar());
        assertNear(Calendar.DECEMBER, 20, 23, storage.getWinterCalendar());
        // With no stored zone, Storage takes the JVM's default time zone.
        assertEquals(TimeZone.getDefault().getID(), storage.getTimeZone().getID());
        assertNotNull(storage.getSky());
        assertTrue(storage.getShowSun());
        // At least one marker proves the background pass ran for the default place.
        assertTrue(plottedMarkers(activity) > 0);
    }

    @Test
    public void cameraMoveUpdatesStorageAndPlotAndARestartRestoresThePlace() throws Exception {
        // Both places are plotted on the same stored day, so their marker counts differ only by
        // place.
        storeDate(2024, Calendar.DECEMBER, 21);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        int tokyoMarkers = plottedMarkers(activity);
        // The compass tap enters follow mode, so the camera keeps the bearing a gesture gives it.
        activity.findViewById(R.id.compass_view_copy).performClick();
        // The move is made as a gesture. Its target, tilt 30 and bearing 45 must then show up in
        // Storage.
        activity.googleMap.moveCameraByGesture(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(-33.8688, 151.2093), 15, 30, 45)));
        Storage storage = Storage.getInstance();
        assertEquals(-33.8688, Math.toDegrees(storage.getLatitude()), 1e-9);
        assertEquals(151.2093, Math.toDegrees(storage.getLongitude()), 1e-9);
        // Bearing and tilt are kept in degrees, unlike latitude and longitude.
        assertEquals(45, storage.getBearing(), 1e-6);
        assertEquals(30, storage.getTilt(), 1e-6);
        // Sydney's December day is longer than Tokyo's, so the plot has more hourly markers.
        assertNotEquals(tokyoMarkers, plottedMarkers(activity));
        // Leaving follow mode turns the map back to the sensor heading.
        activity.findViewById(R.id.compass_view_copy).performClick();
        assertEquals(0, activity.googleMap.getCameraPosition().bearing, 1e-6);

        // The first activity goes through pause, stop and destroy before the second one starts.
        controller.pause().stop().destroy();
        MainActivity restarted = start().get();
        assertEquals(-33.8688, Math.toDegrees(Storage.getInstance().getLatitude()), 1e-9);
        // The restart must restore the moved place rather than the default one.
        assertEquals(new LatLng(-33.8688, 151.2093), restarted.googleMap.getCameraPosition().target);
    }

    @Test
    public void mapTypeButtonCyclesTypesWithTheirIcons() {
        MainActivity activity = start().get();
        ImageButton button = activity.findViewById(R.id.map_mode_button);
        // Each row gives the map type after one more click and the icon the button then shows. The
        // fourth click brings the map back to normal with the street icon it started with, so the
        // cycle has four steps.
        int[][] cycle = {
                {GoogleMap.MAP_TYPE_HYBRID, R.drawable.ic_satellite},
                {GoogleMap.MAP_TYPE_SATELLITE, R.drawable.ic_map},
                {GoogleMap.MAP_TYPE_TERRAIN, R.drawable.ic_terrain},
                {GoogleMap.MAP_TYPE_NORMAL, R.drawable.ic_street}};
        assertEquals(R.drawable.ic_street, shadowOf(button.getDrawable()).getCreatedFromResId());
        for (int[] step : cycle) {
            button.performClick();
            assertEquals(step[0], activity.googleMap.getMapType());
            assertEquals(step[1], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void sunMoonButtonSwitchesWhatMappingViewPlots() throws Exception {
        storeDate(2024, Calendar.DECEMBER, 21);
        MainActivity activity = start().get();
        // The stored day is fixed, so the sun and moon counts are taken for the same day.
        int sunMarkers = plottedMarkers(activity);
        activity.findViewById(R.id.sunMoonButton).performClick();
        // The button flips Storage's showSun flag, which MappingView reads on its next pass.
        assertTrue(!Storage.getInstance().getShowSun());
        // One moon path instead of the three sun paths of the day and the solstices.
        int moonMarkers = plottedMarkers(activity);
        assertTrue(moonMarkers < sunMarkers);
        // Every marker of the shorter pass is drawn, each as one disc, though slots of the longer
        // pass are left over.
        MappingView view = activity.findViewById(R.id.mappingView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Redraws up to ten times until some circle is painted, because the moon pass may not yet
        // have handed its markers to the view.
        for (int i = 0; i < 10 && shadowOf(canvas).getCirclePaintHistoryCount() == 0; i++) {
            Thread.sleep(100);
            view.draw(canvas);
        }
        // Exactly moonMarkers circles must be drawn: one per marker, and none for the leftover
        // slots.
        assertEquals(moonMarkers, shadowOf(canvas).getCirclePaintHistoryCount());
    }

    @Test
    public void bookmarkReturnedFromSettingsMovesTheCamera() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // The intent to Settings carries the current camera position under "cameraPos".
        assertNotNull(settings.getParcelableExtra("cameraPos"));
        ItemData bookmark = new ItemData("Kyoto", new CameraPosition(new LatLng(35.0116, 135.7681), 12, 20, 0));
        // receiveResult delivers the result as the answer to that started intent. The cast selects
        // the Parcelable overload of putExtra.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("itemData", (android.os.Parcelable) bookmark));
        CameraPosition camera = activity.googleMap.getCameraPosition();
        assertEquals(new LatLng(35.0116, 135.7681), camera.target);
        assertEquals(12, camera.zoom, 1e-6);
        // Target, zoom and tilt all come from the bookmark; the bearing is not checked.
        assertEquals(20, camera.tilt, 1e-6);
    }

    /**
     * Passes one ACTION_DOWN at (0, 0) to the layout's intercept check and returns its answer.
     */
    private static boolean touchIntercepted(TouchCounterLayout frame) {
        long t = SystemClock.uptimeMillis();
        return frame.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void aRestartTheSameDayKeepsTheDaysCountsAndAGrantedNameSearch() {
        // A grant with five uses and an expiry one minute ahead, so it is still valid when
        // Settings reads it back.
        SettingsScreens.prefs().edit().putBoolean("mNameSearch", true).putInt("mNameSearchNum", 5)
                .putLong("mNameSearchExpirationDate", System.currentTimeMillis() + 60_000).commit();
        ActivityController<MainActivity> controller = start();
        TouchCounterLayout frame = controller.get().findViewById(R.id.adFrameLayout);
        // Makes threshold + 1 touches, one more than the threshold.
        for (int i = 0; i <= frame.getThreshold(); i++) {
            touchIntercepted(frame);
        }
        Storage storage = Storage.getInstance();
        // Today's date as yyyyMMdd in the default zone, so the restart counts as the same day.
        storage.mGotTimeZoneLastDate = (String) DateFormat.format("yyyyMMdd", new Date());
        storage.mGotTimeZoneNum = 7;
        controller.pause().stop().destroy();

        // A new process starts with none of it in memory.
        TouchCounterLayout.touchNum = 0;
        TouchCounterLayout.lastDate = null;
        storage.mGotTimeZoneNum = 0;
        MainActivity main = start().get();
        // The first touch after the restart is already intercepted, so the count reached before
        // the teardown came back even though the static fields were cleared.
        assertTrue(touchIntercepted(main.findViewById(R.id.adFrameLayout)));
        // 7 comes back even though the field was set to 0 just before the start.
        assertEquals(7, storage.mGotTimeZoneNum);
        SettingActivity settings = SettingsScreens.openSettings(main).get();
        assertTrue(((Switch) settings.findViewById(R.id.namesearch)).isChecked());
        // Both the switch and the uses left come from the seeded prefs.
        assertEquals(5, storage.mNameSearchNum);
    }

    @Test
    public void theStartAsksForCameraAndLocationAndAGrantedLocationShowsMyLocation() {
        MainActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Camera and fine location are asked for in a single request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertFalse(activity.googleMap.isMyLocationEnabled());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Camera is denied and location granted. The location permission is also granted on the
        // application, so a direct permission check agrees with this result array.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.googleMap.isMyLocationEnabled());
    }
}
