/*
 * Opens Settings from the main screen, then each screen reached by Settings' buttons, and takes
 * the single child of each screen's ad frame to check that the banner type follows the stored
 * AdCompany value. A second test sends touches through the TouchCounterLayout ad frame. It checks
 * that the daily count restarts on a new day, that touches past the threshold are held back from
 * the banner, and that the count and date are written to prefs when Settings stops. Both tests
 * rely on the SettingsScreens helpers for prefs, launching and clicking.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.unity3d.services.banners.BannerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The banner of storage.AdCompany on every screen, and the ad frame's touch count. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    /**
     * SETTINGS_BUTTONS and SCREENS are paired by index: the button at i must open the screen at i,
     * so both need the same order and length.
     */
    private static final int[] SETTINGS_BUTTONS = {R.id.bookmarkButton, R.id.moonCalendarButton, R.id.sunAnglesButton, R.id.sunPathButton, R.id.helpButton};
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            BookmarkActivity.class, MoonCalendarActivity.class, SunAnglesActivity.class, SunPathDiagramActivity.class, WebViewActivity.class);

    private static View banner(Activity activity) {
        ViewGroup frame = activity.findViewById(R.id.adFrameLayout);
        // Asserting exactly one child makes a screen with no banner, or with a duplicate, fail
        // here rather than return the wrong view.
        assertEquals(1, frame.getChildCount());
        return frame.getChildAt(0);
    }

    /** The banner on Settings and on each screen Settings opens. */
    private static List<View> banners() {
        ArrayList<ItemData> items = new ArrayList<>();
        items.add(new ItemData("A", new CameraPosition(new LatLng(1, 2), 10f, 0f, 0f)));
        // One stored bookmark enables Settings' bookmark button, which is disabled for an empty
        // list (see BookmarkTest) and is clicked in the loop below.
        SettingsScreens.prefs().edit().putString("itemDataList", new Gson().toJson(items)).commit();
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        List<View> banners = new ArrayList<>();
        banners.add(banner(settings));
        for (int i = 0; i < SETTINGS_BUTTONS.length; i++) {
            // click returns the controller of the screen it opened, so the result holds six
            // banners: Settings' plus one for each of the five buttons.
            banners.add(banner(SettingsScreens.click(settings, SETTINGS_BUTTONS[i], SCREENS.get(i)).get()));
        }
        return banners;
    }

    @Test
    public void admobByDefaultAndUnityWhenStorageSaysSo() {
        for (View banner : banners()) {
            // With no AdCompany value stored, every banner must be an AdView with a non-empty unit
            // id; the class name is the failure message.
            assertTrue(banner.getClass().getName(), banner instanceof AdView);
            assertTrue(((AdView) banner).getAdUnitId().length() > 0);
        }

        // banners() rebuilds every screen, so each new screen reads this stored value and must
        // show a BannerView instead.
        SettingsScreens.prefs().edit().putInt("AdCompany", Storage.ADCOMPANY_UNITYADS).commit();
        for (View banner : banners()) {
            assertTrue(banner.getClass().getName(), banner instanceof BannerView);
            assertTrue(((BannerView) banner).getPlacementId().length() > 0);
        }
    }

    @Test
    public void touchesPastTheDaysThresholdAreInterceptedAndTheCountRestartsEachDay() {
        ActivityController<SettingActivity> controller = SettingsScreens.openSettings(SettingsScreens.startMain());
        TouchCounterLayout frame = controller.get().findViewById(R.id.adFrameLayout);
        View banner = frame.getChildAt(0);
        // A one-element array lets the lambda count; it counts only the ACTION_DOWN events that
        // reach the banner, that is, those the frame did not intercept.
        final int[] reached = {0};
        banner.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                reached[0]++;
            }
            // Returning true consumes the gesture, so the banner also receives the matching
            // ACTION_UP.
            return true;
        });
        // Yesterday's count, far past the threshold, does not hold today.
        frame.setAdTouchLastDate("20000101");
        // If the stale count of 100 were kept, the very first touch would already be past the
        // threshold and reached would stay 0.
        frame.setTouchNum(100);

        float x = banner.getLeft() + banner.getWidth() / 2f;
        float y = banner.getTop() + banner.getHeight() / 2f;
        // With threshold T, touches 1 to T reach the banner and touch T+1 is counted but
        // intercepted; for example, T=3 gives touchNum 1,2,3,4 and reached 1,2,3,3.
        for (int i = 1; i <= frame.getThreshold() + 1; i++) {
            long t = SystemClock.uptimeMillis();
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            assertEquals(i, frame.getTouchNum());
            assertEquals(Math.min(i, frame.getThreshold()), reached[0]);
        }
        // The first counted touch replaced the stale date with today's, in the same yyyyMMdd form.
        String today = (String) DateFormat.format("yyyyMMdd", new Date());
        assertEquals(today, frame.getLastDate());

        // Pausing and stopping Settings writes "adTouchNum" and "adTouchLastDate"; the stored
        // count is T+1, so it includes the intercepted touch.
        controller.pause().stop();
        assertEquals(frame.getThreshold() + 1, SettingsScreens.prefs().getInt("adTouchNum", 0));
        assertEquals(today, SettingsScreens.prefs().getString("adTouchLastDate", ""));
    }
}
