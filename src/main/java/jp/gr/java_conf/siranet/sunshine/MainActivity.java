/*
 * Main map screen. It fills the shared storage from saved preferences, the map camera and the
 * chosen date, keeps storage in step with the camera while the user pans, and writes the state
 * back on pause. setCalendar pairs the chosen date with the four solar turning points of its year.
 * findSolarLongitude finds each one by a day-by-day scan and then a bisection over
 * longitudeDifference. onCreate must set the time zone before setCalendar, because both the year
 * and the start of the search depend on it. redrawTask runs on the shared handler from onResume
 * until onPause, and onActivityResult matches the settings button's request code 1.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 起動画面。地図の上に太陽(月)の軌道を重ねて表示する。
 * Restores or sets every Storage value the other screens read, and saves them on pause under the
 * keys those screens restore from.
 */
public class MainActivity extends CompassMapActivity {

    /**
     * MappingView computes on its own thread and shows the result on the next draw, so it is
     * redrawn every 200 ms while this screen is in front.
     */
    final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.mappingView).invalidate();
            // Reposts itself, so the loop keeps running until onPause removes it with
            // removeCallbacks.
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Returns the moment of the given year, in storage's time zone, when the sun's ecliptic
     * longitude reaches the given degrees: 0 spring equinox, 90 summer solstice, 180 autumn
     * equinox, 270 winter solstice.
     */
    private Date findSolarLongitude(int year, double degrees) {
        final long day = 24L * 60 * 60 * 1000;
        Calendar calendar = Calendar.getInstance(storage.getTimeZone());
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        // The search starts at local midnight on 1 January of year in storage's zone; clear()
        // zeroes every field first, so no hour or millisecond of the current time leaks in.
        long lower = calendar.getTimeInMillis();
        // The difference to the target turns from negative to positive only on the day the sun
        // passes it; at the opposite point it jumps from +π to −π instead.
        while (!(longitudeDifference(lower, degrees) < 0 && longitudeDifference(lower + day, degrees) >= 0)) {
            // One-day steps. The scan ends within the year because the sun's longitude takes every
            // value once a year. Each test builds a fresh Sun.
            lower += day;
        }
        long upper = lower + day;
        // The bisection keeps difference(lower) < 0 ≤ difference(upper). From a span of 86,400,000
        // ms, 17 halvings bring the width to about 659 ms, the first width not above 1000.
        while (upper - lower > 1000) {
            long middle = (lower + upper) / 2;
            if (longitudeDifference(middle, degrees) < 0) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        // upper is the first sampled moment at or past the target, so the result is at most one
        // second late.
        return new Date(upper);
    }

    private double longitudeDifference(long time, double degrees) {
        Sun sun = new Sun();
        sun.computeSunPosition(new Date(time));
        // IEEEremainder folds the difference into [−π, π]. With the target at 0°, the sun at 359°
        // gives −1° and the sun at 1° gives +1°, so the sign turns at the crossing.
        return Math.IEEEremainder(sun.eclipticLongitudeRad - Math.toRadians(degrees), 2 * Math.PI);
    }

    /**
     * Sets the chosen date and the solstices and equinoxes of its year.
     */
    private void setCalendar(Date date) {
        storage.setCalendar(date);
        Calendar calendar = Calendar.getInstance(storage.getTimeZone());
        calendar.setTime(date);
        // The year is taken in storage's zone, so a moment late on 31 December in UTC can fall in
        // the next local year and get that year's seasons.
        int year = calendar.get(Calendar.YEAR);
        storage.setSpringCalendar(findSolarLongitude(year, 0));
        storage.setSummerCalendar(findSolarLongitude(year, 90));
        storage.setAutumnCalendar(findSolarLongitude(year, 180));
        storage.setWinterCalendar(findSolarLongitude(year, 270));
    }

    /**
     * Storage follows the camera, so the plot and the other screens use the shown place.
     */
    private void followCamera() {
        CameraPosition camera = googleMap.getCameraPosition();
        // The camera gives degrees but storage keeps latitude and longitude in radians; bearing,
        // tilt and zoom are stored as the camera gives them.
        storage.setLatitude(Math.toRadians(camera.target.latitude));
        storage.setLongitude(Math.toRadians(camera.target.longitude));
        storage.setBearing(camera.bearing);
        storage.setTilt(camera.tilt);
        storage.setZoom(camera.zoom);
    }

    @Override
    public void onCameraMove() {
        // Storage is updated before the superclass handles the move.
        followCamera();
        super.onCameraMove();
    }

    /**
     * With local time on, the zone follows the place: it is asked again when the camera settles
     * elsewhere than the last place asked, once mGeonamesInterval has passed, as Settings' switch
     * does.
     */
    @Override
    public void onCameraIdle() {
        followCamera();
        super.onCameraIdle();
        // The stored place is in radians and the last place asked is in degrees, hence the
        // conversion. Equality is exact, so any camera shift counts as a new place, and the
        // elapsed-seconds check alone limits how often the zone is asked.
        if (storage.getLocalTime()
                && (Math.toDegrees(storage.getLatitude()) != storage.mLastGotTimeZoneLatDegree || Math.toDegrees(storage.getLongitude()) != storage.mLastGotTimeZoneLngDegree)
                && AppUtils.elapsedSeconds(storage.mLastGotTimeZoneTime, new Date().getTime()) >= storage.mGeonamesInterval) {
            // The returned id is not used here.
            fetchTimeZone(timezoneId -> {
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadDefaultPosition(this);
        // A double is kept as its raw long bits because SharedPreferences has no double type;
        // onPause writes the same encoding. The defaults come from loadDefaultPosition in degrees,
        // hence toRadians.
        double latitude = Double.longBitsToDouble(prefs.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLat))));
        double longitude = Double.longBitsToDouble(prefs.getLong("longitude", Double.doubleToRawLongBits(Math.toRadians(defaultLng))));
        storage.setLatitude(latitude);
        storage.setLongitude(longitude);
        // Must come before setCalendar, which reads storage's zone for the year and the search
        // start.
        storage.setTimeZone(TimeZone.getTimeZone(prefs.getString("timezoneId", TimeZone.getDefault().getID())));
        Date now = new Date();
        // Without a saved calendar the current moment is used. The four seasons are always
        // recomputed here and are never read back from the keys onPause saves.
        setCalendar(new Date(prefs.getLong("calendar", now.getTime())));
        storage.initSky(this);
        // Declination is taken at altitude 0 for the current moment, not for the chosen date. The
        // field takes and returns degrees.
        GeomagneticField field = new GeomagneticField((float) Math.toDegrees(latitude), (float) Math.toDegrees(longitude), 0, now.getTime());
        storage.setDeclination(Math.toRadians(field.getDeclination()));
        storage.setVersionCode(AppUtils.getVersionCode(this));
        storage.setShowSun(true);
        // The same keys and defaults as SettingActivity, which saves them.
        storage.setDateTime(prefs.getBoolean("dateTime", false));
        storage.setLocalTime(prefs.getBoolean("mLocalTime", false));
        storage.setEnableSummer(prefs.getBoolean("enableSummer", true));
        storage.setEnableWinter(prefs.getBoolean("enableWinter", true));
        storage.setEnableARCamera(prefs.getBoolean("enableARCamera", true));
        storage.setDisableSleepMode(prefs.getBoolean("mDisableSleepMode", false));
        storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        storage.setNameSearch(prefs.getBoolean("mNameSearch", false));
        // The same keys and defaults as CustomActivity.onStop and grantRewardedAccess, which save them.
        TouchCounterLayout touchCounter = findViewById(R.id.adFrameLayout);
        touchCounter.setTouchNum(prefs.getInt("adTouchNum", 0));
        touchCounter.setAdTouchLastDate(prefs.getString("adTouchLastDate", null));
        storage.mGotTimeZoneNum = prefs.getInt("mGotTimeZoneNum", 0);
        storage.mGotTimeZoneLastDate = prefs.getString("mGotTimeZoneLastDate", storage.mGotTimeZoneLastDate);
        storage.mNameSearchNum = prefs.getInt("mNameSearchNum", 0);
        storage.mNameSearchExpirationDate = new Date(prefs.getLong("mNameSearchExpirationDate", 0));

        // The camera starts on the saved place. Zoom, tilt and bearing are copied so storage
        // matches the camera before the first move callback.
        setCameraTarget(new LatLng(Math.toDegrees(latitude), Math.toDegrees(longitude)));
        storage.setZoom(cameraZoom);
        storage.setTilt(cameraTilt);
        storage.setBearing(cameraBearing);

        // Any other AdCompany value shows no banner, while loadRewardedAd runs in every case.
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtils.getAdSize(this);
            createAdMobBanner(this, getString(R.string.banner_ad_unit_id), adSize);
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            createUnityBanner(getString(R.string.unity_banner_ad_unit_id));
        }
        loadRewardedAd();

        // ARCameraActivity opens the camera and the map shows the my-location layer only when granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 2);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                // The current camera goes along to Settings, and a chosen bookmark comes back
                // under request code 1.
                intent.putExtra("cameraPos", googleMap.getCameraPosition());
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.streetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, StreetActivity.class));
            }
        });
        findViewById(R.id.arButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ARCameraActivity.class));
            }
        });
        findViewById(R.id.sunMoonButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flips the flag; the next invalidate from redrawTask shows the change.
                storage.setShowSun(!storage.getShowSun());
            }
        });
        findViewById(R.id.dateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickers are seeded in storage's zone, so they show the chosen moment as
                // local time there.
                final Calendar calendar = Calendar.getInstance(storage.getTimeZone());
                calendar.setTime(storage.getCalendar());
                new DatePickerDialog(MainActivity.this, (datePicker, year, month, day) -> {
                    // Calendar and the picker both count months from 0. Hour and minute are
                    // replaced next, while seconds and milliseconds stay from the old moment.
                    calendar.set(year, month, day);
                    new TimePickerDialog(MainActivity.this, (timePicker, hour, minute) -> {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Uses a 24-hour picker. setCalendar recomputes the seasons too, so a
                        // change of year updates them.
                        setCalendar(calendar.getTime());
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
            }
        });
    }

    /**
     * A bookmark chosen in Settings comes back as extra itemData, and the camera moves to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when Settings ends without an extra. Only an OK result of request 1 moves
        // the camera.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ItemData item = data.getParcelableExtra("itemData");
            // onCameraIdle returns an app-initiated move to the remembered target.
            setLastCameraTarget(item.getLatLng());
            // moveCamera jumps without animation. The camera callbacks then copy the new place
            // into storage.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(item.getLatLng())
                    .zoom(item.getZoom())
                    .bearing(item.getBearing())
                    .tilt(item.getTilt())
                    .build()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            // Only a granted fine location turns the layer on. A refusal leaves myLocationEnabled
            // as it was, and the camera grant needs nothing here.
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                myLocationEnabled = true;
                applyMyLocationSettings();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a change made in Settings applies on return.
        findViewById(R.id.arButton).setVisibility(storage.getEnableARCamera() && storage.getSensorAvailable() ? View.VISIBLE : View.GONE);
        handler.post(redrawTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the redraw loop while another screen is in front.
        handler.removeCallbacks(redrawTask);

        SharedPreferences.Editor editor = prefs.edit();
        // The same raw-bits encoding that onCreate reads back.
        editor.putLong("latitude", Double.doubleToRawLongBits(storage.getLatitude()));
        editor.putLong("longitude", Double.doubleToRawLongBits(storage.getLongitude()));
        editor.putLong("calendar", storage.getCalendar().getTime());
        // The seasons are saved for the other screens; onCreate recomputes its own.
        editor.putLong("summerCalendar", storage.getSummerCalendar().getTime());
        editor.putLong("winterCalendar", storage.getWinterCalendar().getTime());
        editor.putLong("springCalendar", storage.getSpringCalendar().getTime());
        editor.putLong("autumnCalendar", storage.getAutumnCalendar().getTime());
        editor.putString("timezoneId", storage.getTimeZone().getID());
        editor.putBoolean("sensorAvailable", storage.getSensorAvailable());
        editor.putInt("AdCompany", storage.AdCompany);
        // apply writes in the background without blocking the pause.
        editor.apply();
    }
}
