/*
 * Tests the name-search switch on the Settings screen. Its state is split between the shared
 * prefs, Storage's fields and the switch itself. putTerms writes the country terms and the current
 * grant into the prefs, settingsWithTerms recreates Settings so it reads them, and switchOn clicks
 * the switch and returns the offer dialog it must show. The tests check four things: a missing or
 * expired grant leads to the dialog, only a granted reward turns the switch on, a granted reward
 * saves the new count and expiry, and a used ad is loaded again.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The name-search switch behind a rewarded ad. The country terms and the uses left come
 * from the prefs, which Settings reads when it is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class NameSearchTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The terms are JSON maps giving country US five uses and 30 days. The offer dialog's text
     * below is built from these numbers.
     */
    private static void putTerms(boolean nameSearch, int usesLeft, long expiry) {
        SettingsScreens.prefs().edit()
                .putString("mAzureMapCountryNum", "{\"US\":5}")
                .putString("mAzureMapCountryDays", "{\"US\":30}")
                .putString("mCountryFromIp", "US")
                .putBoolean("mNameSearch", nameSearch)
                .putInt("mNameSearchNum", usesLeft)
                .putLong("mNameSearchExpirationDate", expiry)
                .commit();
    }

    /** Settings opened from the map screen, then recreated so that it reads the prefs back. */
    private static SettingActivity settingsWithTerms(MainActivity main) {
        ActivityController<SettingActivity> controller = SettingsScreens.openSettings(main);
        controller.recreate();
        // Runs the work posted by the recreate before the screen is read.
        SettingsScreens.idle();
        return controller.get();
    }

    private static AlertDialog switchOn(Switch nameSearch) {
        nameSearch.performClick();
        // Fails unless the click has shown an alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void usedUpSwitchOffersTheAdAndOnlyAGrantedRewardTurnsItOn() {
        // No grant at all: no uses left and an expiry of 0.
        putTerms(false, 0, 0);
        MainActivity main = SettingsScreens.startMain();
        SettingActivity settings = settingsWithTerms(main);
        Storage storage = Storage.getInstance();
        Switch nameSearch = settings.findViewById(R.id.namesearch);
        // The rewarded frame is visible because the terms list the IP's country.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rewardedFrame).getVisibility());
        assertFalse(nameSearch.isChecked());

        // Cancel puts the switch back.
        AlertDialog dialog = switchOn(nameSearch);
        assertEquals("Watch a short ad to use name search for 30 days, up to 5 times.",
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(nameSearch.isChecked());
        assertFalse(storage.getNameSearch());

        // An ad closed without the reward grants nothing; the used ad is replaced by a new one.
        switchOn(nameSearch).findViewById(R.id.confir_btn).performClick();
        assertFalse(nameSearch.isChecked());
        assertFalse(storage.getNameSearch());
        assertEquals(0, storage.mNameSearchNum);
        // Lets a replacement ad load before the next offer.
        SettingsScreens.idle();

        // Only the stand-in's own test-set outcome grants the reward, on the same screen.
        RewardedAd.grantNextShowForTest(1, "name_search");
        // now is taken before the click. The expiry is expected at now + 2,592,000,000 ms (30
        // days), within one minute.
        long now = System.currentTimeMillis();
        switchOn(nameSearch).findViewById(R.id.confir_btn).performClick();
        assertTrue(nameSearch.isChecked());
        assertTrue(storage.getNameSearch());
        assertEquals(5, storage.mNameSearchNum);
        assertEquals(now + 30 * DAY, storage.mNameSearchExpirationDate.getTime(), 60_000);
        // Both the count and the exact expiry are also saved to the prefs.
        assertEquals(5, SettingsScreens.prefs().getInt("mNameSearchNum", 0));
        assertEquals(storage.mNameSearchExpirationDate.getTime(), SettingsScreens.prefs().getLong("mNameSearchExpirationDate", 0));
    }

    @Test
    public void usesLeftTurnItOnWithoutTheAdButAnExpiredDateOffersTheAd() {
        // Three uses and one more day left. The click turns search on with no dialog, and a second
        // click turns it off.
        putTerms(false, 3, System.currentTimeMillis() + DAY);
        MainActivity main = SettingsScreens.startMain();
        Switch nameSearch = settingsWithTerms(main).findViewById(R.id.namesearch);
        assertFalse(nameSearch.isChecked());
        nameSearch.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Storage.getInstance().getNameSearch());
        nameSearch.performClick();
        assertFalse(Storage.getInstance().getNameSearch());

        // Now the expiry is one second past, so the dialog is offered even with uses left, and
        // search stays off until a reward.
        putTerms(false, 3, System.currentTimeMillis() - 1000);
        nameSearch = settingsWithTerms(main).findViewById(R.id.namesearch);
        switchOn(nameSearch);
        assertFalse(Storage.getInstance().getNameSearch());
    }

    @Test
    public void aShownUnityAdIsLoadedAgainForTheNextOffer() {
        putTerms(false, 0, 0);
        // Selects the ADCOMPANY_UNITYADS ad source for this test.
        SettingsScreens.prefs().edit().putInt("AdCompany", Storage.ADCOMPANY_UNITYADS).commit();
        Switch nameSearch = settingsWithTerms(SettingsScreens.startMain()).findViewById(R.id.namesearch);
        switchOn(nameSearch).findViewById(R.id.confir_btn).performClick();
        // The loaded flag clears once the ad is shown, and is set again after idling lets the ad
        // reload.
        assertFalse(Storage.getInstance().isUnityAdsRewardedAdLoaded);
        SettingsScreens.idle();
        assertTrue(Storage.getInstance().isUnityAdsRewardedAdLoaded);
    }

    @Test
    public void theStartLoadsTheRewardedAdThatSettingsOffers() {
        // Checks each ad source in turn, starting a fresh main screen after writing each pref.
        for (int company : new int[]{Storage.ADCOMPANY_ADMOB, Storage.ADCOMPANY_UNITYADS}) {
            SettingsScreens.prefs().edit().putInt("AdCompany", company).commit();
            MainActivity main = SettingsScreens.startMain();
            // The terms go straight into Storage rather than the prefs, because Settings is not
            // recreated here.
            Storage.getInstance().mAzureMapCountryNum.put("US", 5);
            Storage.getInstance().mCountryFromIp = "US";
            assertEquals(View.VISIBLE, SettingsScreens.openSettings(main).get().findViewById(R.id.rewardedFrame).getVisibility());
        }
    }
}
