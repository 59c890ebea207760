/*
 * Opens Settings, clicks the sun angles button and checks both outputs of SunAnglesActivity. The
 * table is read back from the HTML the web view last loaded: 24 hourly rows of ten numeric cells.
 * The daily highest value of each odd column is compared with Tokyo's solstice and equinox
 * altitudes. The CSV part answers the create-document request with a temporary file. It then
 * checks the header lines, five sections of ten-minute rows, and that each section's noon altitude
 * agrees with the table.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The hourly sun angles table and its CSV, from Settings' sun angles button. */
@RunWith(RobolectricTestRunner.class)
public class SunAnglesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tableShowsHourlyAnglesForFiveDaysAndSaveWritesTheCsv() throws Exception {
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        SunAnglesActivity angles = SettingsScreens.click(settings, R.id.sunAnglesButton, SunAnglesActivity.class).get();

        String html = shadowOf((WebView) angles.findViewById(R.id.table)).getLastLoadDataWithBaseURL().data;
        // A row is a two-digit hour with :00 followed by exactly ten right-aligned cells of
        // digits, dots and minus signs. Rows of any other shape are skipped.
        Matcher row = Pattern.compile("<tr><td>(\\d\\d):00</td>((?:<td align=\"right\">[-0-9.]+</td>){10})</tr>").matcher(html);
        List<double[]> rows = new ArrayList<>();
        while (row.find()) {
            // Rows must come in the order 00, 01 and so on, so a row's index is its hour.
            assertEquals(String.format(Locale.US, "%02d", rows.size()), row.group(1));
            Matcher cell = Pattern.compile("[-0-9.]+(?=</td>)").matcher(row.group(2));
            double[] values = new double[10];
            // Stops early if a cell is missing, leaving the later values at 0.
            for (int i = 0; i < 10 && cell.find(); i++) {
                values[i] = Double.parseDouble(cell.group());
            }
            rows.add(values);
        }
        assertEquals(24, rows.size());
        // Tokyo's highest hourly sun: near 90 - 35.7 + 23.4 = 77.8 at the summer solstice
        // (column 3), 30.9 at the winter solstice (5) and 54.3 at the equinoxes (7 and 9).
        double[] highest = new double[10];
        // Only the odd columns are scanned. Starting from −90 means that even a day with the sun
        // below the horizon throughout still yields its peak.
        for (int i = 1; i < 10; i += 2) {
            highest[i] = -90;
            for (double[] values : rows) {
                highest[i] = Math.max(highest[i], values[i]);
            }
        }
        // Hourly samples can miss the true peak, so the delta is 3°.
        assertEquals(77.8, highest[3], 3);
        assertEquals(30.9, highest[5], 3);
        assertEquals(54.3, highest[7], 3);
        assertEquals(54.3, highest[9], 3);
        // Row 12 is the 12:00 row, used below to check each CSV section's noon row.
        double[] noon = rows.get(12);

        angles.findViewById(R.id.saveAsCsvButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(angles).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("text/csv", request.intent.getType());
        File file = folder.newFile("SunAngles.csv");
        // Delivering the file's URI as the create-document result makes the activity write the CSV
        // there.
        shadowOf(angles).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("\"" + angles.getString(R.string.Latitude) + "\",35.68"));
        assertEquals("\"TimeZone\"," + Storage.getInstance().getTimeZone().getID(), lines.get(2));
        // Five sections of a header and 144 ten-minute rows; the hourly rows agree with the table.
        int[] headers = {4, 4 + 146, 4 + 2 * 146, 4 + 3 * 146, 4 + 4 * 146};
        int[] sections = {R.string.Current, R.string.Solstice, R.string.Winter_Solstice, R.string.Spring_Equinox, R.string.Autumnal_Equinox};
        for (int s = 0; s < 5; s++) {
            assertTrue(lines.get(headers[s]).startsWith("\"" + angles.getString(sections[s]) + "\""));
            String[] noonRow = lines.get(headers[s] + 1 + 72).split(",");
            // The noon altitude is the row's last field. Table column 2s+1 of row 12 is the same
            // section's value, and the 0.051 delta allows for rounding.
            assertEquals(noon[2 * s + 1], Double.parseDouble(noonRow[noonRow.length - 1]), 0.051);
        }
        // Four leading lines plus five sections of 146 lines gives 734 lines in all.
        assertEquals(4 + 5 * 146, lines.size());
    }
}
