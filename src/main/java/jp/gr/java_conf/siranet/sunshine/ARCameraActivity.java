/*
 * Runs a camera screen whose time and sky views are invalidated every 200 ms on the main looper
 * while the activity is resumed. When the activity is re-created from a saved state, it first
 * rebuilds the shared storage from preferences: location, seasonal dates, time zone, sensor flag
 * and ad provider. It then sets up the layout, the banner, the camera permission check and the
 * texture view. The camera controller is created only once the camera area has a size. Each sensor
 * event copies the orientation angles into storage.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;

import java.util.Date;
import java.util.TimeZone;

public class ARCameraActivity extends CameraBaseActivity {
    /**
     * Bound to the main looper so updateTask runs on the UI thread, where views may be
     * invalidated.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());

    private void invalidateView(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * This task reschedules itself on the main looper every 200 ms until onPause removes it.
     * R.id.time_view and R.id.skyview (which computes on its own thread and shows the result on
     * the next draw) are invalidated on each pass.
     */
    final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            Astronomy.HorizontalCoords h = new Astronomy.HorizontalCoords();
            Astronomy.orientationToHorizontal(h, bearing, pitch, roll);

            invalidateView(R.id.time_view);
            invalidateView(R.id.skyview);

            // Rescheduling from inside run keeps exactly one pass pending; onPause removes it and
            // onResume posts the next one immediately.
            updateHandler.postDelayed(this, 200);
        }
    };

    /**
     * Gives the content view margins equal to the system bars plus any display cutout, so the
     * layout sits inside them. Returning CONSUMED stops the insets from reaching child views. The
     * cast requires the content view's layout params to be MarginLayoutParams.
     */
    private static WindowInsetsCompat applyWindowInsets(final View view, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = systemInsets.top;
        mlp.leftMargin = systemInsets.left;
        mlp.bottomMargin = systemInsets.bottom;
        mlp.rightMargin = systemInsets.right;
        view.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage is rebuilt from preferences only when the activity is re-created from a saved
        // state; on a fresh start this block is skipped and storage is used as is.
        if (savedInstanceState != null) {
            // Coordinates are stored as the raw long bits of a double in radians. The fallback
            // converts defaultLat from degrees, so 35.0 becomes about 0.6109.
            double latitude = Double.longBitsToDouble(prefs.getLong(
                    "latitude", Double.doubleToRawLongBits(
                            Math.toRadians(defaultLat))));
            double longitude = Double.longBitsToDouble(prefs.getLong(
                    "longitude", Double.doubleToRawLongBits(
                            Math.toRadians(defaultLng))));
            storage.setLatitude(latitude);
            storage.setLongitude(longitude);

            String timezoneId;
            Date calendar = new Date();
            // Each seasonal date below falls back to this restored calendar instant, not to the
            // current time, when its own key is missing.
            calendar.setTime(prefs.getLong("calendar", calendar.getTime()));
            storage.setCalendar(calendar);

            Date summerCalendar = new Date();
            summerCalendar.setTime(prefs.getLong("summerCalendar", calendar.getTime()));
            storage.setSummerCalendar(summerCalendar);
            Date winterCalendar = new Date();
            winterCalendar.setTime(prefs.getLong("winterCalendar", calendar.getTime()));
            storage.setWinterCalendar(winterCalendar);
            Date springCalendar = new Date();
            springCalendar.setTime(prefs.getLong("springCalendar", calendar.getTime()));
            storage.setSpringCalendar(springCalendar);
            Date autumnCalendar = new Date();
            autumnCalendar.setTime(prefs.getLong("autumnCalendar", calendar.getTime()));
            storage.setAutumnCalendar(autumnCalendar);

            storage.setSensorAvailable(prefs.getBoolean("sensorAvailable", false));
            // An unknown time zone id makes TimeZone.getTimeZone return GMT.
            timezoneId = prefs.getString("timezoneId", TimeZone.getDefault().getID());
            storage.setTimeZone(TimeZone.getTimeZone(timezoneId));
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);   // 広告会社

            // Called after location, dates and time zone are set, so it sees the restored values.
            storage.initSky(  this.getApplicationContext() );
        }

        this.setContentView(R.layout.activity_ar);

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content),
                        (v, insets) -> applyWindowInsets(v, insets));
        // The status bar appearance is set only on API 30 and above, with the light style used
        // outside night mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(! AppUtils.isNightMode(this));
        }

        // Any AdCompany value other than these two constants leaves the screen without a banner.
        if( storage.AdCompany == Storage.ADCOMPANY_ADMOB ){
            AdSize adSize = AppUtils.getAdSize(this);
            this.createAdMobBanner(this, this.getString(R.string.banner_ad_unit_id), adSize);
        }else if ( storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            this.createUnityBanner(this.getString(R.string.unity_ad_unit_id));
        }

        TouchCounterLayout touchCounterLayout = findViewById(R.id.touch_counter_view);
        touchCounterLayout.setScreenId("makeup");

        // The result is kept in cameraEnabled. When permission is denied, only a message
        // dialog is shown here.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraEnabled = true;
        } else {
            cameraEnabled = false;
            (new AlertDialog.Builder(this))
                    .setPositiveButton(R.string.dialog_title, null)
                    .setMessage(getResources().getString(R.string.request_camera_permission))
                    .show();
        }

        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);

        final RelativeLayout cameraArea = findViewById(R.id.camera_area);
        cameraArea.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = cameraArea.getWidth();
                        int height = cameraArea.getHeight();
                        // サイズが決まるまで待つ
                        if (width == 0 && height == 0) {
                            return;
                        }
                        LogUtil.logWarning("check1", "cameraArea w " + cameraArea.getWidth() + " h " + cameraArea.getHeight());

                        // Created once, on the first sized layout; removing the listener right
                        // after keeps later layout passes from replacing the controller.
                        cameraController = new CameraController(textureView);
                        cameraArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        Button sunNonAreaButton = findViewById(R.id.button_sun_non_area);
        sunNonAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // Closes the screen without setting a result.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending pass stops the 200 ms loop while the activity is not in the
        // foreground.
        updateHandler.removeCallbacks(updateTask);

    }

    @Override
    protected void onResume() {
        super.onResume();

        updateHandler.post(updateTask);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        // Copies the bearing, pitch and roll fields into storage after the superclass has handled
        // the event, so storage holds whatever those fields contain once super returns.
        this.storage.setAzimuth(bearing);
        this.storage.setPitch(pitch);
        this.storage.setRoll(roll);
    }
}
