/* Stand-in for the Google Maps SDK's GoogleMap (stubs/): holds the camera, map type and switches
 * of one SupportMapFragment, and calls the camera listeners as the real map does; it draws no map
 * tiles (there is no renderer here). Not the real SDK.
 *
 * moveCamera and animateCamera apply the update at once (the stand-in has no animation frames),
 * then call onCameraMoveStarted(REASON_DEVELOPER_ANIMATION), onCameraMove and onCameraIdle, in
 * that order, on the calling (main) thread. An update that leaves the camera exactly as it was
 * calls no listener. The zoom is kept within [2, 21] like the real map's zoom limits.
 * moveCameraByGesture is the one stand-in-only member: it stands for the user dragging the map. */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final Fragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveStartedListener moveStartedListener;

    GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, false);
    }

    public void animateCamera(CameraUpdate update) {
        change(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, false);
    }

    /**
     * STAND-IN ONLY, not in the real SDK: moves the camera as a user's drag/pinch/rotate gesture
     * would, calling onCameraMoveStarted(REASON_GESTURE), onCameraMove and onCameraIdle (always,
     * even when the camera does not change).
     */
    public void moveCameraByGesture(CameraUpdate update) {
        change(update, OnCameraMoveStartedListener.REASON_GESTURE, true);
    }

    private void change(CameraUpdate update, int reason, boolean always) {
        checkMainThread();
        CameraPosition next = update.applyTo(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (zoom != next.zoom) {
            next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        }
        if (!always && next.equals(camera)) {
            return;
        }
        camera = next;
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only stored here and never read back, whereas the real map also offers isBuildingsEnabled
     * and shows or hides 3D buildings.
     */
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** As the real map: turning the my-location layer on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = fragment.getContext();
            if (context != null
                    && !granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw new SecurityException(
                        "my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
