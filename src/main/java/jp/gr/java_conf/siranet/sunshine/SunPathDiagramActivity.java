/*
 * Computes the sun's path across the sky for three days and shows it in a SunPathDiagramView,
 * which the user can also save as a PNG image. The three days are the chosen or current day, and
 * the summer and winter dates held in storage. When the activity is recreated, onCreate restores
 * storage from prefs, then shows an ad banner and runs calcSunAngles. Once the diagram has been
 * laid out, it hands the three arrays over by reference. The Save button starts a document picker
 * with request code 1. onActivityResult then renders the diagram off-screen at 768x768 with a
 * location caption and writes it to the chosen document.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdSize;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SunPathDiagramActivity extends CustomActivity {

    /**
     * One Sun object is reused for every sample, so its azimuth and altitude fields are read
     * straight after each setFromEquatorial call and copied before the next sample overwrites
     * them.
     */
    Sun sun = new Sun();
    /**
     * Length 144 is 24 hours at 6 samples per hour. SunPathDiagramView indexes these arrays with
     * fixed numbers (143, i * 6), so the length must stay 144.
     */
    Astronomy.HorizontalCoords[] todayPath = new Astronomy.HorizontalCoords[144];
    Astronomy.HorizontalCoords[] summerPath = new Astronomy.HorizontalCoords[144];
    Astronomy.HorizontalCoords[] winterPath = new Astronomy.HorizontalCoords[144];

    // Each path holds 144 samples taken every 10 minutes from local midnight.
    private void calcSunAngles()
    {
        // Latitude and longitude are kept in radians here: onCreate stores Math.toRadians of the
        // defaults, and onActivityResult converts back with Math.toDegrees.
        double longitude = storage.getLongitude();
        double latitude = storage.getLatitude();

        Date now = new Date();
        AppUtils.logToReport("SunPathDiagramActivity calcSunAngles mStorage.getTimeZone() +  " +  storage.getTimeZone() + "\n");
        // When storage.getDateTime() is true the user-chosen date is used; otherwise the path is
        // for today.
        Date initialDate = storage.getDateTime() ? storage.getCalendar() : now;

        Calendar cal = Calendar.getInstance(storage.getTimeZone());
        cal.setTime(initialDate);
        // Moves the calendar to 00:00:00 of that day in the stored time zone, so sample i falls i
        // * 10 minutes after midnight; for example i = 72 is 12:00.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);

        // A single Date is reused for all samples; each sample still gets its own HorizontalCoords
        // object holding copied values.
        Date d = new Date();
        for (int i = 0; i < 144; i++) {
            d.setTime(cal.getTimeInMillis());

            // The three Sun calls run in this order for every sample before azimuth and altitude
            // are read.
            sun.computeSunPosition(d);
            sun.updatePosition(d);
            sun.setFromEquatorial(longitude, latitude, d);
            todayPath[i] = new Astronomy.HorizontalCoords();
            todayPath[i].azimuth = sun.azimuth;
            todayPath[i].altitude = sun.altitude;
            cal.add(Calendar.MINUTE, 10);
        }

        // In the southern hemisphere the stored winter and summer dates swap, so summerPath always
        // holds the local summer day. At latitude -35° the winter calendar fills it. A latitude of
        // exactly 0 counts as northern.
        cal.setTime((latitude >= 0.0) ? storage.getSummerCalendar() : storage.getWinterCalendar());
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        for (int i = 0; i < 144; i++) {
            d.setTime(cal.getTimeInMillis());
            sun.computeSunPosition(d);
            sun.updatePosition(d);
            sun.setFromEquatorial(longitude, latitude, d);
            summerPath[i] = new Astronomy.HorizontalCoords();
            summerPath[i].azimuth = sun.azimuth;
            summerPath[i].altitude = sun.altitude;
            cal.add(Calendar.MINUTE, 10);
        }

        // The mirror of the choice above: winterPath gets the summer calendar when latitude is
        // negative.
        cal.setTime((latitude >= 0.0) ? storage.getWinterCalendar() : storage.getSummerCalendar());
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        for (int i = 0; i < 144; i++) {
            d.setTime(cal.getTimeInMillis());
            sun.computeSunPosition(d);
            sun.updatePosition(d);
            sun.setFromEquatorial(longitude, latitude, d);
            winterPath[i] = new Astronomy.HorizontalCoords();
            winterPath[i].azimuth = sun.azimuth;
            winterPath[i].altitude = sun.altitude;
            cal.add(Calendar.MINUTE, 10);
        }
    }

    /**
     * Turns the system-bar and display-cutout insets into margins on the content view, so the
     * layout keeps clear of the bars. The view's layout params must be MarginLayoutParams or the
     * cast fails. Returning CONSUMED stops the insets from being passed on to child views.
     */
    private static WindowInsetsCompat applyInsetsMargins(View v, WindowInsetsCompat insets) {
        Insets insetsVector = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = insetsVector.top;
        mlp.leftMargin = insetsVector.left;
        mlp.bottomMargin = insetsVector.bottom;
        mlp.rightMargin = insetsVector.right;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent resultData) {
        // Request code 1 matches the startActivityForResult call made by the Save button. A
        // cancelled picker gives a result other than RESULT_OK and is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri returnUri = resultData.getData();
            // The descriptor is closed when the try ends, whether the write succeeded or not.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(returnUri, "w", null)) {
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());

                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.FILL);

                // The mask is a filled circle of radius 768 * 0.4 = 307.2 centred at (384, 384).
                // That is the same circle drawDiagram computes from min(768, 768) * 0.4, so its
                // DST_IN step trims the paths at the horizon. Only the mask's alpha matters, not
                // its red colour.
                Bitmap maskBitmap = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(maskBitmap);

                float radius = (float)(768 * 0.4);
                canvas.drawCircle(768 / 2, 768 / 2, radius, paint);

                Bitmap diagramBitmap = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(diagramBitmap);

                final SunPathDiagramView diagram = findViewById(R.id.diagram);
                // Draws with the paths already held by the on-screen view; any path still null is
                // skipped by drawDiagram.
                diagram.drawDiagram(canvas, 768, 768, AppUtils.getColor(this, R.color.colorGray), maskBitmap);

                Paint textPaint = new Paint();
                // Scales by densityDpi / 300; on a 480 dpi screen the caption is 1.6 * 20 = 32 px
                // tall.
                textPaint.setTextSize(SunPathDiagramView.densityScale(this) * 20);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                float textHeight = fm.descent - fm.ascent;
                float x = 0.0f;
                // Putting the baseline at the full ascent-to-descent height keeps the top of the
                // caption inside the image.
                float y = textHeight;
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                double lat = storage.getLatitude();
                double lng = storage.getLongitude();
                // Locale.US fixes the decimal point as '.', so the caption reads the same on every
                // device locale.
                canvas.drawText(String.format(Locale.US, "%s %.1f %s %.1f TimeZone %s",
                                        getString(R.string.decimal_eng_lat),
                                        Math.toDegrees(lat),
                                        getString(R.string.decimal_eng_lng),
                                        Math.toDegrees(lng), storage.getTimeZone().getID()),
                           x, y, textPaint);

                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                diagramBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            catch (FileNotFoundException ex) {
                // Failures to open or write the document are only logged; the user sees no
                // message.
                LogUtil.logVerbose(ex.toString());
            } catch (IOException ex) {
                LogUtil.logVerbose(ex.toString());
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagram);

        // The listener is attached to the content view, so the inset margins go around the whole
        // layout.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, windowInsets) -> {
            return applyInsetsMargins(v, windowInsets);
        });

        // Status bar icons are set dark in day mode and light in night mode, but only on API 30
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            insetsController.setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }

        // Storage is restored from prefs only when the activity is being recreated; on a fresh
        // start it is used as it is.
        if (savedInstanceState != null) {
            loadDefaultPosition(this);

            // SharedPreferences has no double type, so coordinates are stored as raw long bits.
            // The fallback is the default position from loadDefaultPosition, converted to radians.
            double lat = Double.longBitsToDouble(prefs.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLat))));
            double lng = Double.longBitsToDouble(prefs.getLong("longitude", Double.doubleToRawLongBits(Math.toRadians(defaultLng))));
            storage.setLatitude(lat);
            storage.setLongitude(lng);
            storage.setDateTime(prefs.getBoolean("dateTime", false));
            Date cal = new Date();
            // A missing "calendar" key leaves the current time. The summer and winter dates then
            // fall back to this restored calendar value.
            cal.setTime(prefs.getLong("calendar", cal.getTime()));
            storage.setCalendar(cal);
            Date summerCal = new Date();
            summerCal.setTime(prefs.getLong("summerCalendar", cal.getTime()));
            storage.setSummerCalendar(summerCal);
            Date winterCal = new Date();
            winterCal.setTime(prefs.getLong("winterCalendar", cal.getTime()));
            storage.setWinterCalendar(winterCal);
            String timezoneId = prefs.getString("timezoneId",  TimeZone.getDefault().getID());
            storage.setTimeZone(TimeZone.getTimeZone(timezoneId));
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        }

        // Only the two known ad companies get a banner; any other value shows none.
        if(storage.AdCompany == Storage.ADCOMPANY_ADMOB){
            AdSize mAdSize = AppUtils.getAdSize(this);
            String bannerAdUnitId = AppUtils.getString(this, R.string.banner_ad_unit_id);
            createAdMobBanner(this, bannerAdUnitId, mAdSize);
        }else  if(storage.AdCompany == Storage.ADCOMPANY_UNITYADS){
            createUnityBanner(getString(R.string.unity_details_page_large));
        }

        // The paths are computed before layout, but the view only receives them in onGlobalLayout.
        // Until then, onDraw draws just the grid.
        calcSunAngles();
        final SunPathDiagramView diagram = findViewById(R.id.diagram);

        ViewTreeObserver vto = diagram.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                diagram.todayPath = todayPath;
                diagram.summerPath = summerPath;
                diagram.winterPath = winterPath;

                diagram.invalidate();
                // Removing the listener makes the hand-over and redraw happen once, not on every
                // later layout pass.
                diagram.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        Button saveButtonView = findViewById(R.id.save);
        saveButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CREATE_DOCUMENT lets the user choose where the PNG goes. The chosen URI
                // comes back to onActivityResult under request code 1.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_TITLE, "SunPathDiagram.png");
                startActivityForResult(intent, 1);
            }
        });
    }

}
