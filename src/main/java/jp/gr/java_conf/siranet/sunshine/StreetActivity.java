/*
 * Shows a Street View panorama beside a small map and overlays the sun's path on the panorama:
 * hourly positions for the chosen date and, optionally, for both solstices, plus horizon-crossing
 * points and the current sun. The map and the panorama follow each other. A panorama move
 * recentres the map, and a user-driven map move repositions the panorama; both write the position
 * to Storage in radians. Each panorama position or camera change calls updateSunMarkers. That
 * method fills the preallocated markers array from index 0, turns each solar direction into a
 * screen point, and passes the array and the filled count to SunView for drawing.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.android.gms.maps.model.StreetViewSource;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 太陽軌道表示画面
 */
public class StreetActivity extends CustomActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener, StreetViewPanorama.OnStreetViewPanoramaChangeListener,
        StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener {

    /**
     * Held in degrees, as the map and panorama APIs use them, while Storage holds the same
     * position in radians.
     */
    private LatLng latLng;
    private StreetViewSource source = StreetViewSource.OUTDOOR;
    private StreetViewPanorama streetViewPanorama;
    private SunView sunView;
    private GoogleMap googleMap;
    private boolean panelExpanded = false;
    /**
     * Reason code saved by onCameraMoveStarted. onCameraIdle reads it to tell user moves from app
     * moves.
     */
    private int moveReason;
    private HandlerThread calcThread;
    private Handler calcHandler;
    /**
     * Fixed pool reused on every update. markerIndex counts how many leading entries the current
     * update has filled and is the next free slot.
     */
    private Marker[] markers;
    int markerIndex;
    /**
     * 時刻付き天体
     */
    private Sun[] hourlyPositions;
    /**
     * Scratch samples for the bisection and for the current sun. They are reused, so an update
     * allocates no Sun objects.
     */
    private Sun lowerSample;
    private Sun upperSample;
    private Sun midSample;
    private Sun currentSample;
    /**
     * 計算・描画処理中の排他制御
     */
    private boolean sunUpdating = false;

    /**
     * Places one day's sun curve. It computes the sun for each whole hour of the day in the stored
     * time zone and adds a kind-1 marker, labelled with the hour, for each hour from 0 to 23 where
     * the sun is up and in front of the camera. It then adds a horizon-crossing marker for each
     * neighbouring pair of hours whose altitudes change sign. Markers are appended at markerIndex,
     * so successive calls build on one another.
     */
    private void placeHourlyMarkers(Date eventDate, double latitude, double longitude, int color) {
        // Year, month and day are read in the stored zone, so the curve covers that zone's
        // calendar day, not the device's.
        Calendar cal = Calendar.getInstance(storage.getTimeZone());
        cal.setTime(eventDate);
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DATE);
        final int leftEdge = 0;
        final int rightEdge = 24;
        // Runs 25 times, hour 0 through 24 inclusive.
        for (int hour = leftEdge; hour <= rightEdge; hour++) {
            if (hour < 0) {
                cal.set(year, month, day, hour + 24, 0, 0);
                cal.add(Calendar.DATE, -1);
            } else if (hour >= 24) {
                cal.set(year, month, day, hour - 24, 0, 0);
                cal.add(Calendar.DATE, 1);
            } else {
                // Calendar.set leaves the millisecond field alone, so each sample keeps the
                // milliseconds of eventDate.
                cal.set(year, month, day, hour, 0, 0);
            }
            Date date = new Date();
            date.setTime(cal.getTimeInMillis());
            // Keeps its own copy of the instant because placeHorizonCrossing later reads these
            // dates as bisection bounds.
            hourlyPositions[hour].date = (Date) date.clone();
            hourlyPositions[hour].computeSunPosition(date);
            hourlyPositions[hour].updatePosition(date);
            hourlyPositions[hour].setFromEquatorial(longitude, latitude, date);
            // aboveHorizon receives the facing-camera test, not an altitude test. The altitude
            // sign is checked on its own below.
            hourlyPositions[hour].aboveHorizon = isFacingCamera(hourlyPositions[hour]); // カメラの前方にあるか判定
            // Entry 24 is only the end point for the crossing loop, so it never gets an hourly
            // marker.
            if (hour == 24) {
                //終期は配置しない
                continue;
            }
            // A marker needs both conditions: the sun in front of the camera and an altitude of
            // zero or more.
            if (hourlyPositions[hour].aboveHorizon && hourlyPositions[hour].altitude >= 0) {
                Marker marker = markers[markerIndex];
                // For hours 0–23 the nested conditional yields the hour itself, so hour 7 gets the
                // label "7".
                marker.update(1,
                        String.format(Locale.US, "%d", (hour < 0) ? hour + 24 : ((hour >= 24) ? hour - 24 : hour)),
                        hourlyPositions[hour].azimuth,
                        hourlyPositions[hour].altitude,
                        color,
                        streetViewPanorama);
                markerIndex = markerIndex + 1;
            }
        }
        for (int hour = 0; hour < 24; hour++) {
            // A negative product means the two hours lie on opposite sides of the horizon; for
            // example, -0.05 × 0.12 < 0 across sunrise. A zero altitude gives a zero product and
            // is skipped.
            if (hourlyPositions[hour].altitude * hourlyPositions[hour + 1].altitude < 0) {
                // 地平線を超えるときは交点を求める
                placeHorizonCrossing(hourlyPositions[hour].date, hourlyPositions[hour + 1].date, latitude, longitude, markers[markerIndex], color);
            }
        }
    }

    /**
     * Bisects between two instants whose altitudes have opposite signs to find the horizon
     * crossing. If that point faces the camera, it places a kind-3 marker there. Each step
     * replaces the bound whose altitude sign matches the midpoint's, so lowerSample and
     * upperSample keep straddling zero.
     */
    private void placeHorizonCrossing(Date lower, Date upper, double latitude, double longitude, Marker marker, int color) {
        lowerSample.computeSunPosition(lower);
        lowerSample.updatePosition(lower);
        lowerSample.setFromEquatorial(longitude, latitude, lower);
        lowerSample.aboveHorizon = isFacingCamera(lowerSample); // カメラの前方にあるか判定
        upperSample.computeSunPosition(upper);
        upperSample.updatePosition(upper);
        upperSample.setFromEquatorial(longitude, latitude, upper);
        upperSample.aboveHorizon = isFacingCamera(upperSample); // カメラの前方にあるか判定
        // Ten halvings of a one-hour interval give 3,600,000 ms / 2^10 ≈ 3,516 ms, so the crossing
        // is found to within about 3.5 seconds.
        final int cycle = 10;
        for (int i = 0; i < cycle; i++) {
            final long l = lower.getTime();
            final long u = upper.getTime();
            Date middle = new Date();
            // The sum of two epoch-millisecond values stays far below Long.MAX_VALUE, so the
            // average does not overflow.
            middle.setTime((l + u) / 2);
            midSample.computeSunPosition(middle);
            midSample.updatePosition(middle);
            midSample.setFromEquatorial(longitude, latitude, middle);
            midSample.aboveHorizon = isFacingCamera(midSample); // カメラの前方にあるか判定
            // An exact zero is the crossing itself and ends the search at once.
            if (midSample.altitude == 0) {
                if (midSample.aboveHorizon) {
                    marker.update(3, "",
                            midSample.azimuth, midSample.altitude, color, streetViewPanorama);
                    // Advances the shared count. The marker passed in was markers[markerIndex] at
                    // the time of the call.
                    markerIndex = markerIndex + 1;
                }
                return;
            }
            // If the midpoint has the same sign as lower, the crossing lies in the upper half, so
            // the midpoint becomes the new lower bound.
            if (midSample.altitude * lowerSample.altitude > 0) {
                // xが0を挟んでいない(xの符号が変わらない)とき
                lowerSample.copyFrom(midSample);
                lower = middle;
            } else {
                // xが0を挟んでいるとき
                upperSample.copyFrom(midSample);
                upper = middle;
            }
        }
        // After the loop, midSample matches whichever bound was replaced last, and the chain picks
        // the sample with positive altitude. If mid is positive it is taken. Otherwise, if lower's
        // sign differs from mid's, lower is the positive one; otherwise upper is. Example: lower
        // -0.01 and upper +0.02 give mid -0.003, which replaces lower; mid·lower > 0, so
        // upperSample is chosen.
        Sun intersect = null;
        if (midSample.altitude > 0) {
            // 中間点の高度が正のとき
            intersect = midSample;
        } else if (midSample.altitude * lowerSample.altitude < 0) {
            // 中間点と下側で符号が変わるとき
            intersect = lowerSample;
        } else {
            // それ以外は上側
            intersect = upperSample;
        }
        // Only the facing-camera test is needed here, since the chosen sample is already on the
        // positive-altitude side.
        if (intersect.aboveHorizon) {
            marker.update(3, "",
                    intersect.azimuth, intersect.altitude, color, streetViewPanorama);
            markerIndex = markerIndex + 1;
        }
    }

    /**
     * 太陽がカメラの向きに対して前方にあるかどうかを取得する
     *
     * @param body 太陽
     * @return カメラの前方にあるならtrue、後方にあるならfalse
     */
    private boolean isFacingCamera(final Sun body) {
        // Turns the sun's direction into the camera's frame using the current panorama bearing and
        // tilt, which the API gives in degrees.
        StreetViewPanoramaCamera cam = streetViewPanorama.getPanoramaCamera();
        double rotZ = Math.toRadians(cam.bearing);
        double rotX = Math.toRadians(cam.tilt);
        // Unit vector with z up and y toward azimuth 0. Azimuth π/2 gives x = cos(altitude) and y
        // ≈ 0.
        Astronomy.Vector3 v = new Astronomy.Vector3(
                Math.cos(body.altitude) * Math.sin(body.azimuth),
                Math.cos(body.altitude) * Math.cos(body.azimuth),
                Math.sin(body.altitude));
        v.rotateZ(rotZ);
        v.rotateX(-rotX);
        // A y of exactly zero counts as in front, so a direction exactly side-on is kept.
        return v.y >= 0;
    }

    /**
     * Turns the system-bar and display-cutout insets into margins on the content view, so nothing
     * draws beneath them. Returning CONSUMED stops the insets from reaching child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets sysWinInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = sysWinInsets.top;
        params.leftMargin = sysWinInsets.left;
        params.bottomMargin = sysWinInsets.bottom;
        params.rightMargin = sysWinInsets.right;
        v.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onStreetViewPanoramaChange(final StreetViewPanoramaLocation location) {
        // A null location is handled as no panorama: the transparent layer is shown and a warning
        // is logged.
        if (location != null) {
            findViewById(R.id.layoutTransparent).setVisibility(View.GONE);
            latLng = location.position;
            // Stored in radians for Storage's readers. latLng keeps the degrees.
            storage.setLatitude(Math.toRadians(latLng.latitude));
            storage.setLongitude(Math.toRadians(latLng.longitude));
            // Recentres the map on the panorama's position so the two views stay in step; a map
            // not yet ready is centred on latLng by onMapReady.
            if (googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
            StreetViewPanoramaCamera cam = streetViewPanorama.getPanoramaCamera();
            ArrowView arrowView = findViewById(R.id.directionArrowView);
            arrowView.setBearing(cam.bearing);
            // The flag blocks a second update while one runs. updateSunMarkers clears it at its
            // end, so a change arriving while the flag is set is dropped, not queued.
            if (!sunUpdating) {
                sunUpdating = true;
                updateSunMarkers();
            }
        } else {
            findViewById(R.id.layoutTransparent).setVisibility(View.VISIBLE);
            LogUtil.logWarning("check1", "onStreetViewPanoramaChange location is null");
        }
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera cam) {
        // The arrow follows the panorama bearing on every camera change, before the sun markers
        // are recomputed.
        ArrowView arrowView = findViewById(R.id.directionArrowView);
        arrowView.setBearing(cam.bearing);
        if (!sunUpdating) {
            sunUpdating = true;
            updateSunMarkers();
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // カメラ移動開始の理由を保持する
        moveReason = reason;
    }

    /**
     * Rebuilds every marker from index 0 in a fixed order: the first solstice curve, the
     * chosen-date curve, the second solstice curve, then the current sun. When latitude is below
     * zero, the winter and summer dates are swapped. The grey curve therefore shows the local
     * winter solstice and the yellow one the local summer solstice, and each enable flag follows
     * the local season. It runs synchronously on the calling thread.
     */
    public void updateSunMarkers(){
        final double longitude = storage.getLongitude();
        final double latitude = storage.getLatitude();
        markerIndex = 0;
        if (storage.getEnableWinter()) {
            Date date = latitude >= 0 ? storage.getWinterCalendar() : storage.getSummerCalendar();
            placeHourlyMarkers(date, latitude, longitude, AppUtils.getColor(this, R.color.color_hour_848484));
        }
        final Date nowDate = new Date();
        // Uses the stored date when date-time mode is on, otherwise the current instant.
        Date date = storage.getDateTime() ? storage.getCalendar() : nowDate;
        placeHourlyMarkers(date, latitude, longitude, AppUtils.getColor(this, R.color.color_hour_96AB37));
        if (storage.getEnableSummer()) {
            // 夏至を描くときは北半球なら夏に、南半球なら冬にする
            Date d = latitude >= 0 ? storage.getSummerCalendar() : storage.getWinterCalendar();
            placeHourlyMarkers(d, latitude, longitude, AppUtils.getColor(this, R.color.color_hour_BBBB1C));
        }
        Date now = new Date();
        date = storage.getDateTime() ? storage.getCalendar() : now;
        // The current-sun sample runs the same steps as an hourly sample but gets a kind-4 marker.
        currentSample.computeSunPosition(date);
        currentSample.updatePosition(date);
        currentSample.setFromEquatorial(longitude, latitude, date);
        currentSample.aboveHorizon = isFacingCamera(currentSample);
        if (currentSample.aboveHorizon && currentSample.altitude >= 0) {
            markers[markerIndex].update(4, "", currentSample.azimuth, currentSample.altitude, AppUtils.getColor(this, R.color.color_hour_FF0000), streetViewPanorama);
            markerIndex = markerIndex + 1;
        }
        // Cleared before the hand-off so the next panorama event can start a new update.
        sunUpdating = false;
        if (sunView != null) {
            // markerCount tells SunView how many leading entries this update filled. Entries past
            // it still hold data from earlier updates.
            sunView.markers = markers;
            sunView.markerCount = markerIndex;
            sunView.invalidate();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Registers the camera listeners, centres the map on latLng and hides zoom controls and
        // toolbar. If the panorama is already ready, it also sets the panorama's position, which
        // is the restore path that the panorama callback leaves to this method.
        googleMap = map;
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (streetViewPanorama != null) {
            streetViewPanorama.setPosition(latLng, source);
        }
    }

    @Override
    public void onCameraIdle() {
        // A user gesture or an animation the user triggered counts. An app-initiated move
        // (REASON_DEVELOPER_ANIMATION) is ignored, so recentring the map on the panorama does not
        // request the panorama again.
        if (moveReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE || moveReason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            // The camera target is in degrees. Storage gets radians.
            latLng = googleMap.getCameraPosition().target;
            storage.setLatitude(Math.toRadians(latLng.latitude));
            storage.setLongitude(Math.toRadians(latLng.longitude));
            // Moving the panorama leads back to onStreetViewPanoramaChange, which stores the
            // panorama's reported position and redraws the markers.
            streetViewPanorama.setPosition(latLng, source);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before closing. Cancel leaves the screen open.
        new AlertDialog.Builder(StreetActivity.this)
                .setMessage(R.string.message_back_pressed_street_activity)
                .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // なにもしない
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.street_activity);
        // Insets are applied as margins to the content view. See applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), StreetActivity::applyWindowInsets);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Dark status-bar icons are used in light mode only.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(!AppUtils.isNightMode(this));
        }
        // When the activity is recreated, Storage is refilled from preferences. On a fresh start,
        // the values already in Storage are used.
        if (savedInstanceState != null) {
            loadDefaultPosition(this);
            // Doubles are saved as raw long bits. The fallback is the default position converted
            // to radians, e.g. 35.0° becomes about 0.6109.
            storage.setLatitude(Double.longBitsToDouble(prefs.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLat)))));
            storage.setLongitude(Double.longBitsToDouble(prefs.getLong("longitude", Double.doubleToRawLongBits(Math.toRadians(defaultLng)))));
            storage.setDateTime(prefs.getBoolean("dateTime", false));
            Date cal = new Date();
            // A missing date defaults to now, and missing solstice dates fall back to that same
            // instant.
            cal.setTime(prefs.getLong("calendar", cal.getTime()));
            storage.setCalendar(cal);
            Date summerDate = new Date();
            summerDate.setTime(prefs.getLong("summerCalendar", cal.getTime()));
            storage.setSummerCalendar(summerDate);
            Date winterDate = new Date();
            winterDate.setTime(prefs.getLong("winterCalendar", cal.getTime()));
            storage.setWinterCalendar(winterDate);
            storage.setEnableSummer(prefs.getBoolean("enableSummer", true));
            storage.setEnableWinter(prefs.getBoolean("enableWinter", true));
            String timeZoneId = prefs.getString("timezoneId", TimeZone.getDefault().getID());
            // An unsaved zone id falls back to the device's default zone.
            storage.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        }
        // Any AdCompany value other than the two networks, including ADCOMPANY_NONE, creates no
        // banner.
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtils.getAdSize(this);
            createAdMobBanner(this, AppUtils.getString(this, R.string.adUnitId), adSize);
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            String adUnitId = getString(R.string.adUnitId_UnityAds_Banner);
            createUnityBanner(adUnitId);
        }
        sunView = findViewById(R.id.sunView);
        // Converts Storage's radians back to degrees for the Maps APIs.
        latLng = new LatLng(Math.toDegrees(storage.getLatitude()), Math.toDegrees(storage.getLongitude()));
        SupportStreetViewPanoramaFragment streetViewPanoramaFragment = (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentStreetMap);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                streetViewPanorama = panorama;
                streetViewPanorama.setOnStreetViewPanoramaChangeListener(StreetActivity.this);
                streetViewPanorama.setOnStreetViewPanoramaCameraChangeListener(StreetActivity.this);
                // On a fresh start the position is set here. On restore it is set from onMapReady() once
                // the map is ready, or here if the map was ready first.
                if (savedInstanceState == null || googleMap != null) {
                    streetViewPanorama.setPosition(latLng, source);
                }
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        // onMapReady receives the map asynchronously. The order of the map and panorama callbacks
        // is not fixed, hence the null checks in both.
        mapFragment.getMapAsync(StreetActivity.this);
        ImageView expanderImageView = findViewById(R.id.expanderImageView);
        expanderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //パネル開閉アイコンタップ
                if (panelExpanded) {
                    // 今の状態が開いている→閉じる
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            0.5f);
                    // Closing gives layoutSplit a 0.5 weight share of the height in its
                    // LinearLayout.
                    findViewById(R.id.layoutSplit).setLayoutParams(params);
                    panelExpanded = false;
                    expanderImageView.setImageDrawable(ContextCompat.getDrawable(StreetActivity.this, R.drawable.stick_variant));
                } else {
                    // 今の状態が閉じている→開く
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            0.0f);
                    // Opening sets height 0 and weight 0, so layoutSplit takes no space and its
                    // siblings share the height.
                    findViewById(R.id.layoutSplit).setLayoutParams(params);
                    expanderImageView.setImageDrawable(ContextCompat.getDrawable(StreetActivity.this, R.drawable.cloud));
                    panelExpanded = true;
                }
            }
        });
        // 79 slots = three day curves × 24 hourly markers (72) + 1 current-sun marker, leaving 6
        // for horizon crossings.
        markers = new Marker[79];
        for (int i = 0; i < 79; i++) {
            markers[i] = new Marker();
        }
        // 25 = hours 0 through 24, the last being midnight of the next day.
        hourlyPositions = new Sun[25];
        for (int i = 0; i < 25; i++) {
            hourlyPositions[i] = new Sun();
        }
        lowerSample = new Sun();
        upperSample = new Sun();
        midSample = new Sun();
        currentSample = new Sun();
        // Background looper thread, started here and stopped in onDestroy.
        calcThread = new HandlerThread("StreetViewCalc");
        calcThread.start();
        calcHandler = new Handler(calcThread.getLooper());
        //透過レイヤーを非表示にする
        findViewById(R.id.layoutTransparent).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish before the looper stops.
        calcThread.quitSafely();
    }

    /**
     * Overlay item in screen space. Callers set kind 1 for an hourly position, 3 for a horizon
     * crossing and 4 for the current sun.
     */
    public static class Marker {

        int kind;
        String label;
        Point point;
        int color;

        public Marker() {
        }

        /**
         * Converts azimuth and altitude from radians to degrees as bearing and tilt. The panorama
         * maps that orientation to a screen point under its current camera, so the point must be
         * refreshed whenever the camera changes.
         */
        public void update(final int kind, final String label, final double azimuth, final double altitude, final int color, final StreetViewPanorama streetViewPanorama) {
            this.kind = kind;
            this.label = label;
            StreetViewPanoramaOrientation orientation = StreetViewPanoramaOrientation.builder()
                    .bearing((float) Math.toDegrees(azimuth))
                    .tilt((float) Math.toDegrees(altitude))
                    .build();
            streetViewPanorama.orientationToPoint(orientation);
            point = streetViewPanorama.orientationToPoint(orientation);
            this.color = color;
        }

    }

}
