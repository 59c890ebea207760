/*
 * Shows the sun's azimuth and altitude across one day for the current or stored date and for four
 * season dates, at the stored location and time zone, and exports the same data as CSV. When the
 * activity is recreated with saved state, onCreate first reloads storage from preferences. It then
 * sets up insets and a banner and runs computeSunAngles to fill five 144-slot arrays, and only
 * after that does buildHtmlTable read them into an hourly WebView table. The save button launches
 * a document picker with request code 1, and onActivityResult writes buildCsv's output to the
 * chosen file, with one row per 10-minute step. All three builders flip the season dates for
 * southern latitudes in the same way, so headings, timestamps and data stay aligned.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one calculator and five sample arrays as shared state. The arrays are filled once per
 * onCreate and read later by both the HTML and CSV builders.
 */
public class SunAnglesActivity extends CustomActivity {
    /**
     * One calculator serves all 720 samples. After each sample's three update calls, the loop
     * reads the azimuth and altitude fields those calls leave on the calculator.
     */
    Sun sunCalculator = new Sun();

    /**
     * Index i holds the position i*10 minutes after local midnight, so 144 slots cover 24 hours;
     * for example, slot 78 is 13:00. Values are stored in radians and converted to degrees only
     * when formatted. Elements stay null until computeSunAngles runs.
     */
    Astronomy.HorizontalCoords[] currentAngles = new Astronomy.HorizontalCoords[144];
    /**
     * Uses the same layout for a season date from storage. For negative latitudes, this summer
     * array takes the stored winter date, and the spring and autumn arrays swap in the same way.
     */
    Astronomy.HorizontalCoords[] summerAngles = new Astronomy.HorizontalCoords[144];
    Astronomy.HorizontalCoords[] winterAngles = new Astronomy.HorizontalCoords[144];
    Astronomy.HorizontalCoords[] springAngles = new Astronomy.HorizontalCoords[144];
    Astronomy.HorizontalCoords[] autumnAngles = new Astronomy.HorizontalCoords[144];

    // Samples the sun's position every 10 minutes (144 per day) for each of the five days.
    private void computeSunAngles() {
        double lat = storage.getLatitude();
        double lng = storage.getLongitude();

        Date now = new Date();
        // With the dateTime flag set, the stored date replaces the present moment. Only its
        // calendar day matters after the truncation below.
        Date date = storage.getDateTime() ? storage.getCalendar() : now;

        // The calendar uses the stored time zone, so midnight and each 10-minute step are counted
        // in that zone, not the device's zone.
        Calendar c = Calendar.getInstance(storage.getTimeZone());
        c.setTime(date);
        // Keeps the year, month and day and sets hour, minute and second to zero, so the sampling
        // starts at that day's midnight.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // A single Date is reused and reset from the calendar on every iteration before it is
        // passed to the calculator.
        Date d = new Date();
        for (int i = 0; i < 144; i ++) {
            d.setTime(c.getTimeInMillis());

            sunCalculator.computeSunPosition(d);
            sunCalculator.updatePosition(d);
            sunCalculator.setFromEquatorial(lng, lat, d);

            currentAngles[i] = new Astronomy.HorizontalCoords();
            currentAngles[i].azimuth = sunCalculator.azimuth;
            currentAngles[i].altitude = sunCalculator.altitude;

            // After 144 steps of 10 minutes, the calendar has moved 1440 minutes to the next
            // midnight, and it is reassigned for the next season.
            c.add(Calendar.MINUTE, 10);
        }

        // summer
        if (lat >= 0) {
            c.setTime(storage.getSummerCalendar());
        } else {
            c.setTime(storage.getWinterCalendar());
        }
        // Truncating again makes the season day, not the time of day stored with it, set the
        // starting point.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        for (int i = 0; i < 144; i ++) {
            d.setTime(c.getTimeInMillis());

            sunCalculator.computeSunPosition(d);
            sunCalculator.updatePosition(d);
            sunCalculator.setFromEquatorial(lng, lat, d);

            summerAngles[i] = new Astronomy.HorizontalCoords();
            summerAngles[i].azimuth = sunCalculator.azimuth;
            summerAngles[i].altitude = sunCalculator.altitude;

            c.add(Calendar.MINUTE, 10);
        }

        // winter
        if (lat >= 0) {
            c.setTime(storage.getWinterCalendar());
        } else {
            c.setTime(storage.getSummerCalendar());
        }
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        for (int i = 0; i < 144; i ++) {
            d.setTime(c.getTimeInMillis());

            sunCalculator.computeSunPosition(d);
            sunCalculator.updatePosition(d);
            sunCalculator.setFromEquatorial(lng, lat, d);

            winterAngles[i] = new Astronomy.HorizontalCoords();
            winterAngles[i].azimuth = sunCalculator.azimuth;
            winterAngles[i].altitude = sunCalculator.altitude;

            c.add(Calendar.MINUTE, 10);
        }

        // spring
        if (lat >= 0) {
            c.setTime(storage.getSpringCalendar());
        } else {
            c.setTime(storage.getAutumnCalendar());
        }
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        for (int i = 0; i < 144; i ++) {
            d.setTime(c.getTimeInMillis());

            sunCalculator.computeSunPosition(d);
            sunCalculator.updatePosition(d);
            sunCalculator.setFromEquatorial(lng, lat, d);

            springAngles[i] = new Astronomy.HorizontalCoords();
            springAngles[i].azimuth = sunCalculator.azimuth;
            springAngles[i].altitude = sunCalculator.altitude;

            c.add(Calendar.MINUTE, 10);
        }

        // autumn
        if (lat >= 0) {
            c.setTime(storage.getAutumnCalendar());
        } else {
            c.setTime(storage.getSpringCalendar());
        }
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        for (int i = 0; i < 144; i ++) {
            d.setTime(c.getTimeInMillis());

            sunCalculator.computeSunPosition(d);
            sunCalculator.updatePosition(d);
            sunCalculator.setFromEquatorial(lng, lat, d);

            autumnAngles[i] = new Astronomy.HorizontalCoords();
            autumnAngles[i].azimuth = sunCalculator.azimuth;
            autumnAngles[i].altitude = sunCalculator.altitude;

            c.add(Calendar.MINUTE, 10);
        }
    }

    // Applies the window insets as margins of the view and consumes them.
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Combines the system-bar and display-cutout insets, so the content clears both the bars
        // and any cutout area.
        androidx.core.graphics.Insets marginInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // The cast requires the content view's layout params to support margins; any other params
        // type would throw ClassCastException here.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = marginInsets.top;
        mlp.leftMargin = marginInsets.left;
        mlp.bottomMargin = marginInsets.bottom;
        mlp.rightMargin = marginInsets.right;
        view.setLayoutParams(mlp);

        // Returning CONSUMED stops these insets from being dispatched further to child views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Builds the export text. It starts with label and value lines for latitude and longitude in
     * degrees and the time zone ID, then a blank line. Five blocks follow, each with a quoted
     * heading row, then 144 rows of timestamp, azimuth and altitude, and a closing blank line. The
     * method re-derives each block's timestamps with the same date choice, truncation and
     * hemisphere swap as computeSunAngles, so row i matches array slot i. The arrays must already
     * be filled.
     */
    private String buildCsv() {
        double lat = storage.getLatitude();
        double lng = storage.getLongitude();

        // Date and time styles follow the device locale but use the stored zone, so the printed
        // times match the midnight-based samples.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        df.setTimeZone(storage.getTimeZone());

        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        tf.setTimeZone(storage.getTimeZone());

        StringBuffer sb = new StringBuffer();
        sb.append("\"" + getString(R.string.Latitude) + "\",");
        sb.append(Math.toDegrees(lat) + "\n");
        sb.append("\"" + getString(R.string.Longitude) + "\",");
        sb.append(Math.toDegrees(lng) + "\n");
        sb.append("\"TimeZone\",");
        sb.append(storage.getTimeZone().getID() + "\n\n");

        Date now = new Date();
        Date date = storage.getDateTime() ? storage.getCalendar() : now;

        Calendar c = Calendar.getInstance(storage.getTimeZone());
        c.setTime(date);

        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // The heading row names the block and labels the two numeric columns.
        sb.append("\"" + getString(R.string.Current) + "\",\"" + getString(R.string.Azimuth) + "\",\"" + getString(R.string.Altitude) + "\"\n");

        for (int i = 0; i < 144; i ++) {
            String dateStr = df.format(c.getTime());
            String time = tf.format(c.getTime());

            // The timestamp is quoted because locale date formats can contain commas, which would
            // otherwise split the field.
            sb.append("\"" + dateStr + " " + time + "\",");
            // Locale.US forces a dot as the decimal separator, so a number never adds a stray
            // comma; for example, 1.5708 rad prints as 90.00.
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(currentAngles[i].azimuth)) + ",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(currentAngles[i].altitude)) + "\n");

            c.add(Calendar.MINUTE, 10);
        }
        sb.append("\n");

        // summer
        if (lat >= 0) {
            c.setTime(storage.getSummerCalendar());
        } else {
            c.setTime(storage.getWinterCalendar());
        }

        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        sb.append("\"" + getString(R.string.Solstice) + "\",\"" + getString(R.string.Azimuth) + "\",\"" + getString(R.string.Altitude) + "\"\n");

        for (int i = 0; i < 144; i ++) {
            String dateStr = df.format(c.getTime());
            String time = tf.format(c.getTime());

            sb.append("\"" + dateStr + " " + time + "\",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(summerAngles[i].azimuth)) + ",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(summerAngles[i].altitude)) + "\n");

            c.add(Calendar.MINUTE, 10);
        }
        sb.append("\n");

        // winter
        if (lat >= 0) {
            c.setTime(storage.getWinterCalendar());
        } else {
            c.setTime(storage.getSummerCalendar());
        }

        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        sb.append("\"" + getString(R.string.Winter_Solstice) + "\",\"" + getString(R.string.Azimuth) + "\",\"" + getString(R.string.Altitude) + "\"\n");

        for (int i = 0; i < 144; i ++) {
            String dateStr = df.format(c.getTime());
            String time = tf.format(c.getTime());

            sb.append("\"" + dateStr + " " + time + "\",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(winterAngles[i].azimuth)) + ",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(winterAngles[i].altitude)) + "\n");

            c.add(Calendar.MINUTE, 10);
        }
        sb.append("\n");

        // spring
        if (lat >= 0) {
            c.setTime(storage.getSpringCalendar());
        } else {
            c.setTime(storage.getAutumnCalendar());
        }

        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        sb.append("\"" + getString(R.string.Spring_Equinox) + "\",\"" + getString(R.string.Azimuth) + "\",\"" + getString(R.string.Altitude) + "\"\n");

        for (int i = 0; i < 144; i ++) {
            String dateStr = df.format(c.getTime());
            String time = tf.format(c.getTime());

            sb.append("\"" + dateStr + " " + time + "\",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(springAngles[i].azimuth)) + ",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(springAngles[i].altitude)) + "\n");

            c.add(Calendar.MINUTE, 10);
        }
        sb.append("\n");

        // autumn
        if (lat >= 0) {
            c.setTime(storage.getAutumnCalendar());
        } else {
            c.setTime(storage.getSpringCalendar());
        }

        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        sb.append("\"" + getString(R.string.Autumnal_Equinox) + "\",\"" + getString(R.string.Azimuth) + "\",\"" + getString(R.string.Altitude) + "\"\n");

        for (int i = 0; i < 144; i ++) {
            String dateStr = df.format(c.getTime());
            String time = tf.format(c.getTime());

            sb.append("\"" + dateStr + " " + time + "\",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(autumnAngles[i].azimuth)) + ",");
            sb.append(String.format(Locale.US, "%.2f", Math.toDegrees(autumnAngles[i].altitude)) + "\n");

            c.add(Calendar.MINUTE, 10);
        }

        return sb.append("\n").toString();
    }

    /**
     * Produces an HTML page with a three-row header: season names spanning two columns each, then
     * each column's date, then Azimuth and Altitude pairs. Below it come 24 hourly rows sampled
     * from the filled arrays. Colours come from string resources, and dates use the medium style
     * in the stored zone.
     */
    private String buildHtmlTable() {
        double lat = storage.getLatitude();

        String bgColor = getString(R.string.tableBackgroundColor);
        String textColor = getString(R.string.tableTextColor);

        StringBuffer sb = new StringBuffer();
        sb.append("<html><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'>");
        sb.append("<style type=\"text/css\">\n<!--\n");
        sb.append("table {\n  border-collapse: collapse;\n}\ntable th, table td {\n  border: solid 1px #7b7d71;\n}\n");
        sb.append("-->\n</style>\n");
        sb.append("</head><body bgcolor=\"" + bgColor + "\" text=\"" + textColor + "\">\n");
        sb.append("<table border=\"1\">\n<tr><th></th><th colspan=\"2\">");
        sb.append(getString(R.string.Current));
        sb.append("</th><th colspan=\"2\">");
        sb.append(getString(R.string.Solstice));
        sb.append("</th><th colspan=\"2\">");
        sb.append(getString(R.string.Winter_Solstice));
        sb.append("</th><th colspan=\"2\">");
        sb.append(getString(R.string.Spring_Equinox));
        sb.append("</th><th colspan=\"2\">");
        sb.append(getString(R.string.Autumnal_Equinox));
        sb.append("</th></tr>\n<tr><th></th><th colspan=\"2\">");

        // current
        Date now = new Date();
        // Chooses the same day as computeSunAngles for the Current column heading.
        Date date = storage.getDateTime() ? storage.getCalendar() : now;

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        df.setTimeZone(storage.getTimeZone());
        sb.append(df.format(date));
        sb.append("</th><th colspan=\"2\">");

        // summer
        if (lat >= 0) {
            sb.append(df.format(storage.getSummerCalendar()));
        } else {
            sb.append(df.format(storage.getWinterCalendar()));
        }
        sb.append("</th><th colspan=\"2\">");

        // winter
        if (lat >= 0) {
            sb.append(df.format(storage.getWinterCalendar()));
        } else {
            sb.append(df.format(storage.getSummerCalendar()));
        }
        sb.append("</th><th colspan=\"2\">");

        // spring
        if (lat >= 0) {
            sb.append(df.format(storage.getSpringCalendar()));
        } else {
            sb.append(df.format(storage.getAutumnCalendar()));
        }
        sb.append("</th><th colspan=\"2\">");

        // autumn
        if (lat >= 0) {
            sb.append(df.format(storage.getAutumnCalendar()));
        } else {
            sb.append(df.format(storage.getSpringCalendar()));
        }
        // The empty first header cell sits above the hour labels.
        sb.append("</th></tr>\n<tr><th></th>");

        sb.append("<th>");
        sb.append(getString(R.string.Azimuth));
        sb.append("</th><th>");
        sb.append(getString(R.string.Altitude));
        sb.append("</th><th>");
        sb.append(getString(R.string.Azimuth));
        sb.append("</th><th>");
        sb.append(getString(R.string.Altitude));
        sb.append("</th><th>");
        sb.append(getString(R.string.Azimuth));
        sb.append("</th><th>");
        sb.append(getString(R.string.Altitude));
        sb.append("</th><th>");
        sb.append(getString(R.string.Azimuth));
        sb.append("</th><th>");
        sb.append(getString(R.string.Altitude));
        sb.append("</th><th>");
        sb.append(getString(R.string.Azimuth));
        sb.append("</th><th>");
        sb.append(getString(R.string.Altitude));

        sb.append("</th></tr>\n");

        // angles, one row per hour
        for (int i = 0; i < 24; i ++) {
            sb.append("<tr><td>");
            sb.append(String.format(Locale.US, "%02d:00", i));
            sb.append("</td><td align=\"right\">");

            // Every sixth 10-minute sample falls on the hour. Hour 13 reads index 78, the 13:00
            // sample, and hour 23 reads index 138. The samples between hours appear only in the
            // CSV.
            int hiIndex = i * 6;
            // The table shows one decimal place, while the CSV export shows two.
            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(currentAngles[hiIndex].azimuth)));
            sb.append("</td><td align=\"right\">");
            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(currentAngles[hiIndex].altitude)));
            sb.append("</td><td align=\"right\">");

            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(summerAngles[hiIndex].azimuth)));
            sb.append("</td><td align=\"right\">");
            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(summerAngles[hiIndex].altitude)));
            sb.append("</td><td align=\"right\">");

            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(winterAngles[hiIndex].azimuth)));
            sb.append("</td><td align=\"right\">");
            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(winterAngles[hiIndex].altitude)));
            sb.append("</td><td align=\"right\">");

            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(springAngles[hiIndex].azimuth)));
            sb.append("</td><td align=\"right\">");
            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(springAngles[hiIndex].altitude)));
            sb.append("</td><td align=\"right\">");

            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(autumnAngles[hiIndex].azimuth)));
            sb.append("</td><td align=\"right\">");
            sb.append(String.format(Locale.US, "%.1f", Math.toDegrees(autumnAngles[hiIndex].altitude)));
            sb.append("</td></tr>\n");
        }

        sb.append("</table>");

       return sb.append("<br><br></body></html>\n").toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // This is the URI of the document the user created through the picker, opened
                // below in write mode.
                Uri uri = data.getData();
                // The descriptor is closed when the try ends, whether the write succeeded or not.
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri,"w", null)) {
                    // The writer chain uses the platform default charset. Closing bw first flushes
                    // the buffered text, and the later closes act on streams it has already
                    // closed.
                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    BufferedWriter bw = new BufferedWriter(osw);
                    bw.write(buildCsv());
                    bw.close();
                    osw.close();
                    fos.close();

                } catch (FileNotFoundException e) {
                    // Open and write failures are only logged at verbose level, and the user sees
                    // no message.
                    LogUtil.logVerbose(e.toString());
                } catch (IOException e) {
                    LogUtil.logVerbose(e.toString());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sun_angles_layout);

        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        // Every inset dispatch to the content view is routed through applyWindowInsets, which
        // turns the insets into margins.
        ViewCompat.setOnApplyWindowInsetsListener(view, (rootView, windowInsets) -> applyWindowInsets(rootView, windowInsets));
        // On API 30 and up, status-bar icons are dark outside night mode and light in night mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }

        // Storage is reloaded from preferences only when saved state exists. On first creation,
        // its current values are used as they stand.
        if (savedInstanceState != null) {
            loadDefaultPosition(SunAnglesActivity.this);

            // Coordinates are saved as the raw long bits of a radian double. The fallback converts
            // the default position from degrees to radians and encodes it the same way.
            double lat = Double.longBitsToDouble(prefs.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLat))));
            double lng = Double.longBitsToDouble(prefs.getLong("longitude", Double.doubleToRawLongBits(Math.toRadians(defaultLng))));

            storage.setLatitude(lat);
            storage.setLongitude(lng);

            boolean bUseDateTime = prefs.getBoolean("dateTime", false);
            storage.setDateTime(bUseDateTime);

            Date dt = new Date();
            // A missing calendar entry falls back to the present moment, and each missing season
            // date then falls back to that same value.
            dt.setTime(prefs.getLong("calendar", dt.getTime()));
            storage.setCalendar(dt);

            Date st = new Date();
            st.setTime(prefs.getLong("summerCalendar", dt.getTime()));
            storage.setSummerCalendar(st);

            Date wt = new Date();
            wt.setTime(prefs.getLong("winterCalendar", dt.getTime()));
            storage.setWinterCalendar(wt);

            Date sp = new Date();
            sp.setTime(prefs.getLong("springCalendar", dt.getTime()));
            storage.setSpringCalendar(sp);

            Date au = new Date();
            au.setTime(prefs.getLong("autumnCalendar", dt.getTime()));
            storage.setAutumnCalendar(au);

            // A missing zone ID falls back to the device's default zone.
            String savedTz = prefs.getString("timezoneId", TimeZone.getDefault().getID());
            TimeZone tz = TimeZone.getTimeZone(savedTz);
            storage.setTimeZone(tz);

            // Falls back to AdMob when no ad provider was saved.
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        }

        // setup a banner
        int company = storage.AdCompany;
        if (company == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtils.getAdSize(this);
            createAdMobBanner(this, AppUtils.getString(this, R.string.adUnitId), adSize);
        } else if  (company == Storage.ADCOMPANY_UNITYADS) {
            createUnityBanner(getString(R.string.unityBannerID));
        }

        // This call fills the arrays that the table built on the next line reads.
        computeSunAngles();

        String html = buildHtmlTable();

        WebView web = findViewById(R.id.table);
        web.getSettings().setBuiltInZoomControls(true);
        // The base URL is null, and the page declares its own UTF-8 charset to match the encoding
        // passed here.
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        Button saveButton = findViewById(R.id.saveAsCsvButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system create-document picker for a CSV file with a suggested name.
                // Request code 1 is the value onActivityResult checks before writing.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_TITLE, "SunAngles.csv");
                startActivityForResult(intent, 1);
            }
        });
    }
}
