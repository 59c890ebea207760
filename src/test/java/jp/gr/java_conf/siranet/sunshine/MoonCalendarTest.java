/*
 * Tests of MoonCalendarActivity, opened either through SettingsScreens or built directly after
 * Storage's calendar is set. The tests read the month grid back out of the view tree. cells
 * flattens the week rows into one list, day reads a cell's number, and phase reads a
 * MoonPhaseView's private beta field by reflection. The tests therefore depend on that field's
 * name, and on each day cell being a LinearLayout that holds the number first and the moon second.
 * They check the title for a month offset, the weekday position of the 1st, and the days on which
 * the phase crosses a quarter.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The moon calendar, from Settings' moon calendar button. */
@RunWith(RobolectricTestRunner.class)
public class MoonCalendarTest {

    /** The 42 cells of the grid, row by row: the day number, or "" for a blank cell. */
    private static List<View> cells(MoonCalendarActivity activity) {
        List<View> cells = new ArrayList<>();
        LinearLayout grid = activity.findViewById(R.id.calendarLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only LinearLayout children count as week rows; any other child of the grid is
            // skipped.
            if (grid.getChildAt(i) instanceof LinearLayout) {
                LinearLayout week = (LinearLayout) grid.getChildAt(i);
                for (int j = 0; j < week.getChildCount(); j++) {
                    cells.add(week.getChildAt(j));
                }
            }
        }
        return cells;
    }

    private static String day(View cell) {
        // A filled day is a LinearLayout whose first child is the number TextView. Any other view
        // is a blank cell and reads as "".
        return cell instanceof LinearLayout ? ((TextView) ((LinearLayout) cell).getChildAt(0)).getText().toString() : "";
    }

    /**
     * Month and year with no day, in the activity's locale, which is the form the title button is
     * expected to show.
     */
    private static String title(MoonCalendarActivity activity, Calendar month) {
        return DateUtils.formatDateTime(activity, month.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    private static void assertShows(MoonCalendarActivity activity, Calendar month, int offset) {
        // Works on a clone, so the caller's month is not changed; offset may be negative.
        Calendar expected = (Calendar) month.clone();
        expected.add(Calendar.MONTH, offset);
        assertEquals(title(activity, expected), ((Button) activity.findViewById(R.id.btn_title)).getText().toString());
    }

    /**
     * Sends down, move and up 10 ms apart along y = 300. Per the checks below, a swipe from x =
     * 300 to x = 50 moves one month forward and the reverse swipe moves one month back.
     */
    private static void fling(MoonCalendarActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void monthGridShowsAPhasePerDayMarksTodayAndChangesMonth() {
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        MoonCalendarActivity calendar = SettingsScreens.click(settings, R.id.moonCalendarButton, MoonCalendarActivity.class).get();
        Calendar today = Calendar.getInstance(Storage.getInstance().getTimeZone());
        Calendar month = (Calendar) today.clone();
        // Moving to the 1st keeps later month arithmetic from clamping; for example, a 31st plus
        // one month would land on a shorter month's last day.
        month.set(Calendar.DATE, 1);
        month.set(Calendar.HOUR_OF_DAY, 12);
        assertShows(calendar, month, 0);

        // One moon per day of the month; from one day to the next the phase grows by about
        // 360° / 29.5.
        List<Double> phases = new ArrayList<>();
        View todayCell = null;
        for (View cell : cells(calendar)) {
            if (cell instanceof LinearLayout) {
                MoonPhaseView moon = (MoonPhaseView) ((LinearLayout) cell).getChildAt(1);
                // beta is in radians, as the 2π-based checks below require.
                phases.add((Double) ReflectionHelpers.getField(moon, "beta"));
                TextView number = (TextView) ((LinearLayout) cell).getChildAt(0);
                // Only today's number has a background; every other number must have none.
                if (day(cell).equals(String.valueOf(today.get(Calendar.DATE)))) {
                    todayCell = cell;
                    assertNotNull(number.getBackground());
                } else {
                    assertNull(number.getBackground());
                }
            }
        }
        assertNotNull(todayCell);
        // One phase per day of the month, so blank cells add nothing.
        assertEquals(today.getActualMaximum(Calendar.DATE), phases.size());
        for (int i = 1; i < phases.size(); i++) {
            // IEEEremainder wraps the difference into [-π, π]. The step across a new moon, where
            // beta drops from near 2π to near 0, therefore still reads as about +0.213 rad (2π /
            // 29.53), checked within 0.05.
            double step = Math.IEEEremainder(phases.get(i) - phases.get(i - 1), 2 * Math.PI);
            assertEquals(2 * Math.PI / 29.53, step, 0.05);
        }

        calendar.findViewById(R.id.btn_month_next).performClick();
        assertShows(calendar, month, 1);
        // Lets posted work finish between the month changes.
        SettingsScreens.idle();
        calendar.findViewById(R.id.btn_month_prev).performClick();
        calendar.findViewById(R.id.btn_month_prev).performClick();
        // Offsets go +1, then 0, then -1.
        assertShows(calendar, month, -1);

        // The left swipe goes from -1 back to 0, and the right swipe returns to -1.
        fling(calendar, 300, 50);
        assertShows(calendar, month, 0);
        fling(calendar, 50, 300);
        assertShows(calendar, month, -1);

        calendar.findViewById(R.id.btn_title).performClick();
        // The title button opens a date picker; confirming a chosen day shows that day's month.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreens.idle();
        Calendar may2030 = (Calendar) month.clone();
        // The expected title is built from a copy of month with the year and month changed and the
        // day kept at 1.
        may2030.set(2030, Calendar.MAY, 1);
        assertShows(calendar, may2030, 0);
    }

    @Test
    public void gridStartsInTheFirstCellForSundayAndTheLastForSaturday() {
        SettingsScreens.startMain();
        Storage storage = Storage.getInstance();
        // dateTime is turned on so that the grid follows the calendar set next rather than the
        // current day.
        storage.setDateTime(true);
        Calendar date = Calendar.getInstance(storage.getTimeZone());

        // September 2024 begins on a Sunday: no blank cell before the 1st, the 30th in row 5.
        date.set(2024, Calendar.SEPTEMBER, 15);
        storage.setCalendar(date.getTime());
        // Each build reads Storage's calendar when it is created, so a new activity is built per
        // month.
        List<View> cells = cells(Robolectric.buildActivity(MoonCalendarActivity.class).setup().get());
        // With a Sunday start, day d sits at index d - 1, so the 30th is at index 29 and index 30
        // is blank.
        assertEquals("1", day(cells.get(0)));
        assertEquals("30", day(cells.get(29)));
        assertEquals("", day(cells.get(30)));

        // June 2024 begins on a Saturday: six blanks, the 1st in the last column, the 30th opens
        // the sixth row.
        date.set(2024, Calendar.JUNE, 15);
        storage.setCalendar(date.getTime());
        cells = cells(Robolectric.buildActivity(MoonCalendarActivity.class).setup().get());
        // The grid has 42 cells, six rows of seven, blanks included.
        assertEquals(42, cells.size());
        // With a Saturday start, day d sits at index d + 5. The 30th is at index 35 = 5 × 7, the
        // first cell of the sixth row.
        assertEquals("", day(cells.get(5)));
        assertEquals("1", day(cells.get(6)));
        assertEquals("30", day(cells.get(35)));
        assertEquals("", day(cells.get(36)));
    }

    private static double phase(View cell) {
        return (Double) ReflectionHelpers.getField(((LinearLayout) cell).getChildAt(1), "beta");
    }

    @Test
    public void settingsAndTheCalendarShowThePhasesOnTheirDays() {
        // September 2028 in New Zealand (UTC+12, +13 from the 24th): full moon on the 4th at
        // 11:47, last quarter on the 12th at 12:45, new moon on the 19th at 06:23, first quarter
        // on the 26th at 02:09. The calendar draws each day at 12:00, so a phase shows first on
        // the day of the first noon after it: the last quarter on the 13th.
        Calendar lastQuarter = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastQuarter.clear();
        // 00:45 UTC is 12:45 in the New Zealand zone, the local time of the last quarter.
        lastQuarter.set(2028, Calendar.SEPTEMBER, 12, 0, 45);
        SettingsScreens.prefs().edit()
                .putString("timezoneId", "Pacific/Auckland")
                .putLong("calendar", lastQuarter.getTimeInMillis())
                .putBoolean("dateTime", true)
                .commit();
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        // Settings' moon at that instant must be at last quarter, beta 3π/2, within 0.002 rad.
        assertEquals(1.5 * Math.PI, (Double) ReflectionHelpers.getField(settings.findViewById(R.id.moon), "beta"), 0.002);

        // The month begins on a Friday: the 1st to the 30th are cells 5 to 34.
        List<View> cells = cells(SettingsScreens.click(settings, R.id.moonCalendarButton, MoonCalendarActivity.class).get());
        List<String> phaseDays = new ArrayList<>();
        // Starts at cell 6 so that the 2nd is compared with the 1st, and ends at cell 34, the
        // 30th.
        for (int i = 6; i < 35; i++) {
            // The quarter index is beta / (π/2), truncated, giving 0 to 3. A day counts when its
            // index differs from the day before. For example, passing 3π/2 moves the index from 2
            // to 3, and a new moon wraps it from 3 to 0.
            if ((int) (phase(cells.get(i)) / (Math.PI / 2)) != (int) (phase(cells.get(i - 1)) / (Math.PI / 2))) {
                phaseDays.add(day(cells.get(i)));
            }
        }
        assertEquals(List.of("4", "13", "19", "26"), phaseDays);
    }
}
