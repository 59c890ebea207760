/*
 * Checks the rise and set times that Settings shows for a saved place and day, in cases where only
 * one of the pair happens on the local day. settingsFor writes the place, zone and noon of the day
 * into the prefs, then opens Settings from a fresh main screen. shown reads a label. assertShownAt
 * parses the label as a short time in Storage's zone and compares minutes of the day within three
 * minutes.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rise/set search of SettingActivity (computeSunTimes, computeMoonTimes) on days that hold
 * only one of the two events: the other one shows "－", not a time found where there is none.
 * The expected times are where a minute-by-minute scan of the same altitudes changes sign.
 */
@RunWith(RobolectricTestRunner.class)
public class RiseSetTest {

    /** Settings for a saved place and a chosen day, in date-time mode, opened from the map. */
    private static SettingActivity settingsFor(double latDeg, double lngDeg, String zone, int year, int month, int day) {
        TimeZone timeZone = TimeZone.getTimeZone(zone);
        Calendar date = Calendar.getInstance(timeZone);
        date.clear();
        // Using local noon keeps the stored instant inside the chosen day, whatever the zone's
        // offset.
        date.set(year, month, day, 12, 0);
        // Latitude and longitude are saved as the raw bits of their radian doubles.
        SettingsScreens.prefs().edit()
                .putLong("latitude", Double.doubleToRawLongBits(Math.toRadians(latDeg)))
                .putLong("longitude", Double.doubleToRawLongBits(Math.toRadians(lngDeg)))
                .putString("timezoneId", zone)
                .putLong("calendar", date.getTimeInMillis())
                .putBoolean("dateTime", true)
                .commit();
        return SettingsScreens.openSettings(SettingsScreens.startMain()).get();
    }

    private static String shown(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static void assertShownAt(SettingActivity settings, int id, int hour, int minute) throws Exception {
        // The label must use the default locale's short time format. The check compares minutes of
        // the day; for example, 11:23 is minute 683, so any time from 11:20 to 11:26 passes.
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(Storage.getInstance().getTimeZone());
        Calendar shown = Calendar.getInstance(Storage.getInstance().getTimeZone());
        shown.setTime(format.parse(shown(settings, id)));
        assertEquals(hour * 60 + minute, shown.get(Calendar.HOUR_OF_DAY) * 60 + shown.get(Calendar.MINUTE), 3);
    }

    @Test
    public void aDayWithOnlyOneMoonEventShowsTheOtherAsADash() throws Exception {
        // Tokyo, 18 January 2024 (first quarter): the moon rises at 11:00 and sets after midnight.
        SettingActivity settings = settingsFor(35.681236, 139.767125, "Asia/Tokyo", 2024, Calendar.JANUARY, 18);
        assertShownAt(settings, R.id.moonrisePointTime, 11, 0);
        // The dash is the full-width character, so an ASCII hyphen would fail.
        assertEquals("－", shown(settings, R.id.moonsetPointTime));

        // Tokyo, 4 January 2024 (last quarter): the moon rose before midnight and sets at 11:23.
        settings = settingsFor(35.681236, 139.767125, "Asia/Tokyo", 2024, Calendar.JANUARY, 4);
        assertEquals("－", shown(settings, R.id.moonrisePointTime));
        assertShownAt(settings, R.id.moonsetPointTime, 11, 23);
    }

    @Test
    public void aDayWithOnlyASunriseNearMidnightSunShowsNoSunset() throws Exception {
        // Tromsø, 16 May 2024, days before the midnight sun: the sun rises at 01:23 and next sets
        // after midnight.
        SettingActivity settings = settingsFor(69.6492, 18.9553, "Europe/Oslo", 2024, Calendar.MAY, 16);
        // Sunrise at 01:23 is minute 83, and the sunset label must show the dash.
        assertShownAt(settings, R.id.sunrisePointTime, 1, 23);
        assertEquals("－", shown(settings, R.id.sunsetPointTime));
    }
}
