/* Stand-in for the Google Maps SDK's StreetViewPanorama (stubs/): the panorama of one
 * SupportStreetViewPanoramaFragment. It holds the location and the viewing camera, calls the
 * change listeners as the real panorama does, and projects orientations to screen points of the
 * fragment's view; it shows no imagery (there is no Street View service here), so every
 * setPosition finds a panorama exactly at the requested place. Not the real SDK.
 *
 * setPosition delivers the new location asynchronously (posted to the main looper, like the real
 * panorama, which loads it over the network); animateTo applies the camera at once and calls the
 * camera change listener. moveCameraByGesture is the one stand-in-only member: it stands for the
 * user dragging the panorama. */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.android.gms.maps.model.StreetViewSource;

import java.util.Locale;
import java.util.Objects;

public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    /** Horizontal field of view at zoom 0, in degrees; each zoom level halves it. */
    private static final double FOV_AT_ZOOM_0 = 90.0;

    private final Fragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0.0f, 0.0f, 0.0f);
    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    StreetViewPanorama(Fragment fragment) {
        this.fragment = fragment;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    /** The current panorama's location, null until a setPosition has been delivered. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setPosition(LatLng position, StreetViewSource source) {
        checkMainThread();
        Objects.requireNonNull(position, "position must not be null");
        // The source argument is ignored here, while the real panorama uses it to limit the
        // search, for example to outdoor imagery. The location gets no links and an id built from
        // the coordinates, whereas real locations carry links to neighbouring panoramas and an id
        // from the service.
        final StreetViewPanoramaLocation next = new StreetViewPanoramaLocation(
                new StreetViewPanoramaLink[0], position,
                String.format(Locale.US, "standin:%.7f,%.7f", position.latitude, position.longitude));
        mainHandler.post(() -> {
            location = next;
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(next);
            }
        });
    }

    /**
     * STAND-IN ONLY, not in the real SDK: turns/tilts/zooms the panorama as a user's drag or
     * pinch would, calling the camera change listener.
     */
    public void moveCameraByGesture(StreetViewPanoramaCamera camera) {
        checkMainThread();
        setCamera(camera);
    }

    /**
     * Private, so only moveCameraByGesture changes the camera. Unlike the real panorama, this one
     * declares no public animateTo.
     */
    private void setCamera(StreetViewPanoramaCamera next) {
        camera = Objects.requireNonNull(next, "camera must not be null");
        if (cameraChangeListener != null) {
            cameraChangeListener.onStreetViewPanoramaCameraChange(next);
        }
    }

    /**
     * Projects a direction onto the fragment's view with a pinhole (rectilinear) camera looking
     * along the panorama camera's bearing and tilt, with a horizontal field of view of
     * 90° · 2^-zoom and square pixels. Returns null when the direction is not in front of the
     * camera (or the view has no size yet); points in front but outside the view lie outside
     * [0, width) × [0, height).
     */
    public Point orientationToPoint(StreetViewPanoramaOrientation orientation) {
        View view = fragment.getView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        double camBearing = Math.toRadians(camera.bearing);
        double camTilt = Math.toRadians(camera.tilt);
        double bearing = Math.toRadians(orientation.bearing);
        double tilt = Math.toRadians(orientation.tilt);
        // Direction in (east, north, up).
        double dx = Math.cos(tilt) * Math.sin(bearing);
        double dy = Math.cos(tilt) * Math.cos(bearing);
        double dz = Math.sin(tilt);
        // Camera axes: forward, right, up.
        double fx = Math.cos(camTilt) * Math.sin(camBearing);
        double fy = Math.cos(camTilt) * Math.cos(camBearing);
        double fz = Math.sin(camTilt);
        double rx = Math.cos(camBearing);
        double ry = -Math.sin(camBearing);
        double ux = -Math.sin(camTilt) * Math.sin(camBearing);
        double uy = -Math.sin(camTilt) * Math.cos(camBearing);
        double uz = Math.cos(camTilt);
        double forward = dx * fx + dy * fy + dz * fz;
        if (forward <= 1e-9) {
            return null;
        }
        double right = dx * rx + dy * ry;
        double up = dx * ux + dy * uy + dz * uz;
        double width = view.getWidth();
        double height = view.getHeight();
        double fov = Math.toRadians(FOV_AT_ZOOM_0 * Math.pow(2.0, -camera.zoom));
        double focal = (width / 2.0) / Math.tan(fov / 2.0);
        double sx = width / 2.0 + focal * right / forward;
        double sy = height / 2.0 - focal * up / forward;
        return new Point((int) Math.floor(sx + 0.5), (int) Math.floor(sy + 0.5));
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
