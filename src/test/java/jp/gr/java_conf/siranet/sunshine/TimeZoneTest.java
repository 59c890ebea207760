/*
 * Checks how Settings' local-time switch picks a zone for the stored place. A separate JVM runs
 * tzserver.TimeZoneServer, which prints its port as its first line of output; its URL reaches the
 * app through the tz.server.url system property. The tests drive Storage's lookup bookkeeping
 * directly: the time and place of the last lookup, the minimum interval between lookups, and the
 * daily count against its cap. When the server cannot be asked or its reply has no zone, the zone
 * comes from getTimeZoneId's estimate. That estimate is a GMT offset from longitude, with the date
 * line bent by latitude band.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Switch;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings' local-time switch gets the place's zone from the time-zone server stand-in
 * (stubs/server, run in its own JVM), reached through the native stand-in's tzFromJNI
 * (stubs/native), and falls back to the offline getTimeZoneId estimate.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {

    private static Process server;
    private static String serverUrl;

    private Storage storage;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the same java binary with this run's class path, so the server class comes from
        // the test build. Its errors go to this run's standard error.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "tzserver.TimeZoneServer")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its port. A non-numeric line makes parseInt throw, and
        // every test in the class then fails.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The URL ends at lat=, where the latitude is appended.
        serverUrl = "http://127.0.0.1:" + Integer.parseInt(port) + "/timezoneJSON?lat=";
    }

    @AfterClass
    public static void stopServer() {
        // Clears the property so that later test classes run without the server URL.
        server.destroy();
        System.clearProperty("tz.server.url");
    }

    /** What MainActivity.onCreate sets before Settings opens. */
    @Before
    public void setUp() {
        // Storage is a singleton that outlives each test's activities. Every test therefore resets
        // the zone, calendar, sky and sun display, and points the app at the server again, because
        // one test clears the property.
        storage = Storage.getInstance();
        storage.setTimeZone(TimeZone.getDefault());
        storage.setCalendar(new Date());
        storage.initSky(MyApplication.getInstance());
        storage.setShowSun(true);
        System.setProperty("tz.server.url", serverUrl);
    }

    private SettingActivity openSettingsAt(double lat, double lng) {
        storage.setLatitude(Math.toRadians(lat));
        storage.setLongitude(Math.toRadians(lng));
        // Settings is built directly, without the launcher, so it reads the place just set in
        // Storage.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Turns the switch on (off first when it is on) and waits for the lookup's callback. */
    private static void turnOnLocalTime(SettingActivity activity) throws InterruptedException {
        Switch localTime = activity.findViewById(R.id.localTimeSwitch);
        // A click while the switch is on would turn it off, so it is switched off first and the
        // final click then starts a lookup.
        if (localTime.isChecked()) {
            localTime.performClick();
        }
        localTime.performClick();
        View progress = activity.findViewById(R.id.progressBarFrame);
        // Polls up to 200 times at 50 ms, about ten seconds. Each pass drains the main looper so
        // the posted result can run; the progress frame turning GONE marks the callback as done.
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void localTimeSwitchGetsZoneFromServer() throws Exception {
        SettingActivity activity = openSettingsAt(35.68, 139.76);
        long before = new Date().getTime();
        turnOnLocalTime(activity);
        assertEquals("Asia/Tokyo", storage.getTimeZone().getID());
        assertEquals(35.68, storage.mLastGotTimeZoneLatDegree, 1e-9);
        assertEquals(139.76, storage.mLastGotTimeZoneLngDegree, 1e-9);
        // A successful lookup records the place in degrees and the time, and later switch-ons
        // compare against these.
        assertTrue(storage.mLastGotTimeZoneTime >= before);

        // Within mGeonamesInterval of the last lookup the switch takes the estimate, unasked
        storage.setLongitude(Math.toRadians(-74.0));
        storage.setLatitude(Math.toRadians(40.71));
        turnOnLocalTime(activity);
        // The estimate is a fixed GMT-05:00, not a region ID, which shows the server was not
        // asked: −74/15 ≈ −4.9 rounds to 5 hours west.
        assertEquals("GMT-05:00", storage.getTimeZone().getID());

        // Past it the server is asked again
        storage.mLastGotTimeZoneTime -= storage.mGeonamesInterval * 1000L;
        turnOnLocalTime(activity);
        assertEquals("America/New_York", storage.getTimeZone().getID());
        assertEquals(-74.0, storage.mLastGotTimeZoneLngDegree, 1e-9);

        // Off restores the device zone
        ((Switch) activity.findViewById(R.id.localTimeSwitch)).performClick();
        // Turning the switch off restores the device's default zone.
        assertEquals(TimeZone.getDefault().getID(), storage.getTimeZone().getID());
    }

    @Test
    public void localTimeFallsBackToEstimate() throws Exception {
        SettingActivity activity = openSettingsAt(35.68, 139.76);

        // No server set: the native stand-in's loopback address, where none listens
        System.clearProperty("tz.server.url");
        turnOnLocalTime(activity);
        assertEquals("GMT+09:00", storage.getTimeZone().getID());

        // A reply without timezoneId (the server can't read lat=x35.68)
        System.setProperty("tz.server.url", serverUrl + "x");
        turnOnLocalTime(activity);
        assertEquals("GMT+09:00", storage.getTimeZone().getID());
        // A reply without a zone is not recorded as a lookup, so the last lookup time stays 0.
        assertEquals(0, storage.mLastGotTimeZoneTime);

        // Past the day's cap the server is not asked
        System.setProperty("tz.server.url", serverUrl);
        // Setting today's date as yyyyMMdd and the count at mGeonamesReqMax reaches the day's cap.
        // The server is then skipped even though it is reachable, and the estimate is used.
        storage.mGotTimeZoneLastDate = (String) DateFormat.format("yyyyMMdd", new Date());
        storage.mGotTimeZoneNum = storage.mGeonamesReqMax;
        turnOnLocalTime(activity);
        assertEquals("GMT+09:00", storage.getTimeZone().getID());
    }

    private static void dragTo(MainActivity main, double lat, double lng, float zoom) {
        main.googleMap.moveCameraByGesture(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), zoom, 0, 0)));
    }

    @Test
    public void localTimeFollowsTheMapToAnotherPlace() throws Exception {
        // Saving local time on with a zone means the launcher starts with local time on, so a map
        // drag starts a lookup.
        SettingsScreens.prefs().edit().putBoolean("mLocalTime", true).putString("timezoneId", "Asia/Tokyo").commit();
        MainActivity main = SettingsScreens.startMain();
        storage = Storage.getInstance();
        dragTo(main, 48.8566, 2.3522, 15);
        // The main looper is not drained here. The lookup finishes on its own while this sleeps,
        // for up to about ten seconds, until its time is recorded.
        for (int i = 0; i < 200 && storage.mLastGotTimeZoneTime == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("Europe/Paris", storage.getTimeZone().getID());
        int asked = storage.mGotTimeZoneNum;

        // Within the interval a drag in the same city asks nothing, nor past it at the same place
        dragTo(main, 48.8606, 2.3376, 15);
        storage.mLastGotTimeZoneTime -= storage.mGeonamesInterval * 1000L;
        dragTo(main, 48.8566, 2.3522, 16);
        assertEquals(asked, storage.mGotTimeZoneNum);
    }

    /** getTimeZoneId's latitude bands bend the date line; 15° bands around each hour. */
    @Test
    public void estimateFollowsDateLineBands() {
        // At 50°N, 173°E gives GMT+12. At 178°E that band's bent date line lies west of the point,
        // so it falls on the other side and gets GMT-12.
        SettingActivity activity = openSettingsAt(50.0, 173.0);
        assertEquals("GMT+12", activity.getTimeZoneId());
        storage.setLongitude(Math.toRadians(178.0));   // east of 180° but past band 5's line
        assertEquals("GMT-12", activity.getTimeZoneId());

        // At 20°S, 175°W is still west of that band's line and gets GMT+12. At 170°W, −170/15 ≈
        // −11.3 gives GMT-11.
        storage.setLatitude(Math.toRadians(-20.0));
        storage.setLongitude(Math.toRadians(-175.0));  // west of 180° but before band 13's line
        assertEquals("GMT+12", activity.getTimeZoneId());
        storage.setLongitude(Math.toRadians(-170.0));
        assertEquals("GMT-11", activity.getTimeZoneId());

        storage.setLatitude(Math.toRadians(51.48));
        storage.setLongitude(0.0);
        // Greenwich gives a zero offset, written GMT+0, a different form from the server-less
        // GMT+09:00 result above.
        assertEquals("GMT+0", activity.getTimeZoneId());
    }
}
