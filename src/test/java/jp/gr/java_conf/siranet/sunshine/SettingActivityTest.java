/*
 * Seeds the DataSave preferences with a place in radians, a midday instant and a zone, then starts
 * the launcher and clicks through to Settings. It reads back the four rise and set labels as
 * minutes after local midnight. openSettings must write the preferences before startMain runs,
 * because the start restores from them. minutes parses each label with the default short time
 * format in the given zone, so it relies on the label using that same format. Times may be off by
 * up to three minutes, and a dash stands for an event that does not happen that day.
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
 * Settings opened from the start screen shows the day's sun and moon times for the stored place
 * and date.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Opens Settings the way a user does, after a start that restores the given place and day. */
    private SettingActivity openSettings(double latDeg, double lngDeg, String zone, int year, int month, int day) {
        // Building the calendar in the target zone and clearing it leaves no current seconds or
        // milliseconds in it. Fixing the time at 12:00 keeps the stored instant inside the
        // intended local day, whatever the zone's offset.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        // Latitude and longitude go into long slots as the raw bits of their radian values, so
        // anything reading these keys gets radians only by converting the bits back. dateTime is
        // set to true alongside the stored calendar.
        SettingsScreens.prefs().edit()
                .putLong("latitude", Double.doubleToRawLongBits(Math.toRadians(latDeg)))
                .putLong("longitude", Double.doubleToRawLongBits(Math.toRadians(lngDeg)))
                .putLong("calendar", calendar.getTimeInMillis())
                .putString("timezoneId", zone)
                .putBoolean("dateTime", true)
                .commit();
        return SettingsScreens.openSettings(SettingsScreens.startMain()).get();
    }

    /** Minutes after local midnight of the time a view shows, or -1 for the dash. */
    private static int minutes(SettingActivity activity, int id, String zone) throws Exception {
        String text = ((TextView) activity.findViewById(id)).getText().toString();
        // The dash is the full-width character and is compared exactly. Any other text that does
        // not parse makes format.parse throw, which fails the test.
        if (text.equals("－")) {
            return -1;
        }
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // Parsing a time-only string gives a date on the epoch day with that time. Reading hour
        // and minute in the same zone turns it into minutes, so 06:50 gives 6*60+50 = 410.
        calendar.setTime(format.parse(text));
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    @Test
    public void showsAlmanacRiseAndSetTimesForTheStoredPlaceAndDay() throws Exception {
        // Tokyo, 2024-01-15: sunrise 06:50, sunset 16:50, moonrise 09:35, moonset 21:11 (JST).
        SettingActivity activity = openSettings(35.681236, 139.767125, "Asia/Tokyo", 2024, Calendar.JANUARY, 15);
        // The third argument is the delta, so each time may be up to three minutes off.
        assertEquals(6 * 60 + 50, minutes(activity, R.id.sunrisePointTime, "Asia/Tokyo"), 3);
        assertEquals(16 * 60 + 50, minutes(activity, R.id.sunsetPointTime, "Asia/Tokyo"), 3);
        assertEquals(9 * 60 + 35, minutes(activity, R.id.moonrisePointTime, "Asia/Tokyo"), 3);
        assertEquals(21 * 60 + 11, minutes(activity, R.id.moonsetPointTime, "Asia/Tokyo"), 3);
        assertEquals("TimeZone Asia/Tokyo", ((TextView) activity.findViewById(R.id.timezone)).getText().toString());
    }

    @Test
    public void showsDashesForTheSunOnAPolarNightDay() throws Exception {
        // At about 69.6°N near the December solstice the sun stays below the horizon all day, so
        // both sun labels show the dash.
        SettingActivity activity = openSettings(69.6496, 18.956, "Europe/Oslo", 2024, Calendar.DECEMBER, 21);
        assertEquals(-1, minutes(activity, R.id.sunrisePointTime, "Europe/Oslo"));
        assertEquals(-1, minutes(activity, R.id.sunsetPointTime, "Europe/Oslo"));
    }
}
