/*
 * Ties a map camera to the compass bearing that SensorActivity computes. onMapReady builds the
 * first camera from the cameraZoom, cameraTilt, cameraBearing and cameraTarget fields, so the
 * setters must run before the map is ready. It then registers this class for camera events and
 * wires the compass view and map-type button. onCameraMoveStarted stores the move reason and
 * onCameraIdle reads it to pick a target. While followBearing is false each idle turns the map to
 * the sensor bearing; setting it true turns the map north-up and stops that.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * 方位磁針と地図を使う場合のActivityの基本を実装
 */
public abstract class CompassMapActivity extends SensorActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener {
    /**
     * Holds one of the OnCameraMoveStartedListener REASON_ constants from the latest move start.
     */
    int cameraMode;                // カメラ移動の種類(ジェスチャ操作、アニメーション、移動せず)
    protected float cameraZoom = 15.5f;   // 現在のズーム値
    protected float cameraTilt = 67.5f;   // 現在の傾き
    /**
     * Degrees, as CameraPosition takes it.
     */
    protected float cameraBearing = 100;  // 現在の方位
    protected int mapType = GoogleMap.MAP_TYPE_NORMAL;

    protected GoogleMap googleMap;

    protected LatLng cameraTarget;           // カメラ位置
    /**
     * Target restored when a move started by this code's own animations ends.
     */
    private LatLng lastCameraTarget;       // カメラ位置
    private boolean followBearing;       // 地図回転フラグ
    protected boolean myLocationEnabled;
    private Location lastLocation;
    private FusedLocationProviderClient locationClient;

    /**
     * Shows a toast and opens location settings when there is no LocationManager or its GPS
     * provider is off; onMapReady calls it each time the map becomes ready.
     */
    private void promptEnableGps() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String message = "Please activate GPS and then restart it.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * カメラの移動中に呼ばれる
     */
    @Override
    public void onCameraMove() {
        // Called only after onMapReady registers this listener, so googleMap is set; the compass
        // view gets the negated map bearing.
        CameraPosition camera = googleMap.getCameraPosition();
        ((NSCompassView) findViewById(R.id.compass_view_copy)).setBearing((float) -camera.bearing);
    }

    public boolean isFollowBearing() {
        return followBearing;
    }

    public void setCameraBearing(float bearing) {
        cameraBearing = bearing;
    }

    public void setCameraTarget(LatLng target) {
        cameraTarget = target;
    }

    /**
     * カメラが移動し始めた時に呼ばれる
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        this.cameraMode = reason;
    }

    /**
     * 地図準備完了後に呼ばれる
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(cameraTarget)
                .zoom(cameraZoom)
                .bearing(cameraBearing)
                .tilt(cameraTilt)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Seeds the target that onCameraIdle falls back to after a developer animation.
        setLastCameraTarget(cameraTarget);

        ((NSCompassView) findViewById(R.id.compass_view_copy)).setBearing((float) -cameraBearing);

        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);

        googleMap.setBuildingsEnabled(false);

        googleMap.setMapType(mapType);

        promptEnableGps();
        // Runs after googleMap is assigned, because applyMyLocationSettings returns early while it
        // is null.
        applyMyLocationSettings();

        findViewById(R.id.compass_view_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPosition camera = googleMap.getCameraPosition();
                CameraPosition newCamera;
                // Toggles the mode: leaving follow mode animates to the sensor bearing, which is
                // radians and so converted to degrees; entering it animates to bearing 0, north
                // up, keeping target, zoom and tilt.
                if (followBearing) {
                    followBearing = false;
                    newCamera = new CameraPosition.Builder()
                            .target(camera.target)
                            .zoom(camera.zoom)
                            .bearing((float) Math.toDegrees(bearing))
                            .tilt(camera.tilt)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera));
                } else {
                    followBearing = true;
                    newCamera = new CameraPosition.Builder()
                            .target(camera.target)
                            .zoom(camera.zoom)
                            .bearing(0f)
                            .tilt(camera.tilt)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera));
                }
            }
        });

        final ImageButton modeButton = findViewById(R.id.map_mode_button);
        // Sets the starting icon for the current type with the same mapping the click handler
        // uses, so the icon and type agree from the start.
        switch (mapType) {
        case GoogleMap.MAP_TYPE_NORMAL:
            modeButton.setImageResource(R.drawable.ic_street);
            break;
        case GoogleMap.MAP_TYPE_SATELLITE:
            modeButton.setImageResource(R.drawable.ic_map);
            break;
        case GoogleMap.MAP_TYPE_HYBRID:
            modeButton.setImageResource(R.drawable.ic_satellite);
            break;
        default:
            modeButton.setImageResource(R.drawable.ic_terrain);
            break;
        }

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast;
                // Cycles NORMAL, HYBRID, SATELLITE, TERRAIN and back to NORMAL; TERRAIN and any
                // other value fall to default. The field, map and icon change together in each
                // case.
                switch (mapType) {
                case GoogleMap.MAP_TYPE_NORMAL:
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    modeButton.setImageResource(R.drawable.ic_satellite);
                    toast = Toast.makeText(CompassMapActivity.this, getString(R.string.map_type_satellite), Toast.LENGTH_LONG);
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    mapType = GoogleMap.MAP_TYPE_TERRAIN;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    modeButton.setImageResource(R.drawable.ic_terrain);
                    toast = Toast.makeText(CompassMapActivity.this, getString(R.string.map_type_hilly), Toast.LENGTH_LONG);
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    mapType = GoogleMap.MAP_TYPE_SATELLITE;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    modeButton.setImageResource(R.drawable.ic_map);
                    toast = Toast.makeText(CompassMapActivity.this, getString(R.string.map_type_map), Toast.LENGTH_LONG);
                    break;
                default:
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    modeButton.setImageResource(R.drawable.ic_street);
                    toast = Toast.makeText(CompassMapActivity.this, getString(R.string.map_type_street), Toast.LENGTH_LONG);
                    break;
                }
                // Offset of 25 dp converted to pixels; a density of 2 gives 50 pixels below the
                // top.
                toast.setGravity(Gravity.TOP, 0, (int) (25 * getResources().getDisplayMetrics().density));
                toast.show();
            }
        });
    }

    public void setCameraZoom(float zoom) {
        cameraZoom = zoom;
    }

    /**
     * カメラの移動確定時に呼ばれる
     */
    @Override
    public void onCameraIdle() {
        LatLng target;
        CameraPosition camera = googleMap.getCameraPosition();
        // On the first idle with no stored target, the current target is copied in.
        if (lastCameraTarget == null) {
            lastCameraTarget = new LatLng(camera.target.latitude, camera.target.longitude);
        }
        // Gesture and API moves are accepted and remembered; after a developer animation the
        // camera goes back to the last remembered target; any other reason keeps the current
        // target without storing it.
        switch (cameraMode) {
        case GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION:
        case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:
            target = camera.target;
            lastCameraTarget = target;
            break;
        case GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION:
            target = lastCameraTarget;
            break;
        default:
            target = camera.target;
        }
        // While not following, the camera is moved to the chosen target at the sensor bearing,
        // keeping zoom and tilt, and the compass view gets the negated same angle.
        if (!followBearing) {
            final CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .zoom(camera.zoom)
                    .bearing((float) Math.toDegrees(bearing))
                    .tilt(camera.tilt)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            ((NSCompassView) findViewById(R.id.compass_view_copy)).setBearing((float) -Math.toDegrees(bearing));
        }
    }

    public void setCameraTilt(float tilt) {
        cameraTilt = tilt;
    }

    public void setLastCameraTarget(LatLng target) {
        lastCameraTarget = target;
    }

    public void setFollowBearing(boolean follow) {
        followBearing = follow;
    }

    /**
     * Does nothing before the map is ready; a SecurityException from the my-location calls is
     * logged and the rest of the block is skipped.
     */
    protected void applyMyLocationSettings() {
        if (googleMap == null) {
            return;
        }
        try {
            if (!myLocationEnabled) {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Disabling also drops the stored location.
                lastLocation = null;
            } else {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
        } catch (SecurityException e) {
            LogUtil.logError("Exception: %s", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
