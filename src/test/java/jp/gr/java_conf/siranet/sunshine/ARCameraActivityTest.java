/*
 * Robolectric tests of ARCameraActivity, reached the way a user reaches it through MainActivity.
 * startAR registers a fake back camera and two sensors, seeds the preferences
 * MainActivity.onCreate reads, and clicks the AR button. It then builds ARCameraActivity from the
 * intent that click started. The first test gives the TextureView a PreviewTexture, waits for the
 * camera thread to size its buffer, sends sensor events and draws frames by hand. It checks the
 * preview choice, orientation, drawn shapes and day labels, reopening on resume, and the end of
 * the calculation thread. The second test leaves the permission refused and checks that only the
 * dialog appears.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The AR camera sky, started from MainActivity's AR button, with Robolectric's camera
 * manager and sensor manager standing for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCameraActivityTest {

    /** Stands for the texture the renderer gives a TextureView; keeps the buffer size the camera sets. */
    static class PreviewTexture extends SurfaceTexture {
        /**
         * Written on the camera's background thread and polled from the test thread, hence
         * volatile; null means not yet configured.
         */
        volatile Size bufferSize;

        PreviewTexture() {
            super(false);
        }

        @Override
        public void setDefaultBufferSize(int width, int height) {
            bufferSize = new Size(width, height);
        }
    }

    /**
     * Kept so a test can press MainActivity's sun/moon button; both screens read the same Storage
     * singleton.
     */
    private MainActivity main;

    /**
     * One back camera with three preview sizes, an accelerometer and a magnetometer; Tokyo,
     * 2024-01-25 21:00 JST as the chosen date, in the UTC zone; then MainActivity's AR button.
     */
    private ActivityController<ARCameraActivity> startAR() {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Three output sizes in the shapes 16:9, 4:3 and 1:1, for the preview choice the first
        // test checks.
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080))
                .addOutputSize(new Size(1080, 1080))
                .build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        date.clear();
        // 21:00 in Tokyo is 12:00 UTC; the saved zone, UTC, then shows the instant at 12:00.
        date.set(2024, Calendar.JANUARY, 25, 21, 0);
        // commit writes synchronously, so the keys onCreate reads are present before MainActivity
        // is built.
        app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
                .putBoolean("dateTime", true).putLong("calendar", date.getTimeInMillis()).putString("timezoneId", "UTC").commit();

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks posted during setup before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        main = mainController.get();
        View arButton = main.findViewById(R.id.arButton);
        // onResume shows the button only when enableARCamera, which defaults to true, and
        // sensorAvailable are both true.
        assertEquals(View.VISIBLE, arButton.getVisibility());
        arButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ARCameraActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing MainActivity stops its redraw loop, as happens when the AR screen covers it.
        mainController.pause();
        ActivityController<ARCameraActivity> ar = Robolectric.buildActivity(ARCameraActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ar;
    }

    /** Gives the TextureView its texture, as the renderer does on the first frame. */
    private static PreviewTexture makeTextureAvailable(ARCameraActivity activity) {
        TextureView view = activity.findViewById(R.id.textureView);
        PreviewTexture texture = new PreviewTexture();
        view.setSurfaceTexture(texture);
        // The listener is invoked directly with the view's laid-out width and height.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        return texture;
    }

    /** The camera opens on its background thread: waits for it to size the preview buffer. */
    private static Size awaitPreview(PreviewTexture texture) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, and returns null if the buffer was never
        // sized.
        for (int i = 0; i < 50 && texture.bufferSize == null; i++) {
            Thread.sleep(100);
        }
        return texture.bufferSize;
    }

    /**
     * The device with its top edge raised by degreesUp about its x axis, facing east: gravity and
     * the field (north and down) in device axes, sent as sensor events.
     */
    private static void holdFacingEast(double degreesUp) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // At 60° the gravity vector is (0, 8.50, 4.91) and the field is (−22, −34.6, −20.0). With
        // device y pointing east, x points south, so northward field shows as −22 on x. The 40
        // downward component splits between y and z like gravity.
        double up = Math.toRadians(degreesUp);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, (float) (9.81 * Math.sin(up)), (float) (9.81 * Math.cos(up))}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{-22, (float) (-40 * Math.sin(up)), (float) (-40 * Math.cos(up))}).build());
    }

    /**
     * Frames for about two seconds: each lets the 200 ms update run, then draws the view if it was
     * invalidated (Robolectric draws no frames by itself). Returns the canvas of the last frame.
     */
    private static Canvas frames(SkyView view) throws InterruptedException {
        Canvas canvas = null;
        // Ten rounds of 200 ms looper time each. The 150 ms sleeps give the calculation thread
        // real time to finish. Returns null if no round was invalidated.
        for (int i = 0; i < 10; i++) {
            shadowOf(view).clearWasInvalidated();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (shadowOf(view).wasInvalidated()) {
                canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
                view.draw(canvas);
            }
            Thread.sleep(150);
        }
        return canvas;
    }

    /** The texts drawn on the canvas, each between bars. */
    private static String labels(Canvas canvas) {
        StringBuilder labels = new StringBuilder("|");
        // Texts are appended in drawing order. The bars on both sides let a test match a whole
        // label such as |Tmr 9:00|.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) labels.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return labels.toString();
    }

    @Test
    public void backCameraOpensIntoTheTextureAndSkyViewFollowsTheSensors() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ARCameraActivity> controller = startAR();
        ARCameraActivity activity = controller.get();

        // The camera area is 320×420: of 16:9, 4:3 and 1:1 the preview nearest its shape is 4:3,
        // and the texture is fitted into the area.
        PreviewTexture texture = makeTextureAvailable(activity);
        // 320/420 ≈ 0.762, and the portrait ratios of the sizes are 0.5625, 0.75 and 1, so
        // 1440×1080 at 0.75 is the nearest.
        assertEquals(new Size(1440, 1080), awaitPreview(texture));
        View textureView = activity.findViewById(R.id.textureView);
        // Fitted to the height: 420 × 1080 / 1440 = 315 wide.
        assertEquals(315, textureView.getLayoutParams().width);
        assertEquals(420, textureView.getLayoutParams().height);

        // A session the camera can't configure is reported on the camera executor's thread, which
        // has no looper: the message is still shown.
        Throwable[] thrown = new Throwable[1];
        Thread executorThread = new Thread(() -> {
            try {
                activity.cameraController.sessionStateCallback.onConfigureFailed(null);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        executorThread.start();
        executorThread.join();
        assertNull(thrown[0]);
        // The toast appears only once the main looper runs, so the failure is passed to the main
        // thread rather than shown on the executor thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onConfigureFailed", ShadowToast.getTextOfLatestToast());

        holdFacingEast(60);
        Storage storage = Storage.getInstance();
        // Subtracting the declination leaves the magnetic azimuth, 90° when facing magnetic east.
        // A 60° raise reads as −60° pitch, with no roll.
        assertEquals(Math.toRadians(90), storage.getAzimuth() - storage.getDeclination(), 1e-4);
        assertEquals(Math.toRadians(-60), storage.getPitch(), 1e-4);
        assertEquals(0, storage.getRoll(), 1e-4);

        // Sun mode: the camera looks east, 30° down; the day paths' markers ahead are drawn as
        // discs, and the horizon as an arc.
        SkyView sky = activity.findViewById(R.id.skyview);
        frames(sky);
        // The back camera looks along −z. With the top raised 60° it points 90 − 60 = 30° below
        // the horizon, at true azimuth, which is magnetic 90° plus the declination.
        assertEquals(Math.toRadians(90) + storage.getDeclination(), sky.horizon.azimuth, 1e-4);
        assertEquals(Math.toRadians(-30), sky.horizon.altitude, 1e-4);
        // The first run of frames lets the calculation finish. The second run's canvas must then
        // draw one circle per marker.
        int sunMarkers = sky.markerCount;
        assertTrue(sunMarkers > 0);
        Canvas canvas = frames(sky);
        assertEquals(sunMarkers, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(1, shadowOf(canvas).getArcPaintHistoryCount());
        assertEquals(0, shadowOf(canvas).getPathPaintHistoryCount());

        // Moon mode: the moon's path, and the moon itself with its lit part as a path.
        main.findViewById(R.id.sunMoonButton).performClick();
        // The first run lets SkyView recompute after the toggle; only the second run's canvas is
        // checked.
        frames(sky);
        canvas = frames(sky);
        assertTrue(sky.markerCount > 0);
        assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());
        // The moon rises in the east at about 08:00 UTC. At 23:00 the samples of the next day are
        // "Tmr ", at 00:00 those of the previous day "Yst ".
        storage.setCalendar(new Date(storage.getCalendar().getTime() + 11 * 3600000L));
        String labels = labels(frames(sky));
        assertTrue(labels, labels.contains("|Tmr 9:00|") && !labels.contains("Yst "));
        // One more hour crosses midnight into 00:00 UTC of the next day.
        storage.setCalendar(new Date(storage.getCalendar().getTime() + 3600000L));
        labels = labels(frames(sky));
        assertTrue(labels, labels.contains("|Yst 12:00|") && !labels.contains("Tmr "));

        // Pause closes the camera, so resuming opens it again.
        texture.bufferSize = null;
        controller.pause().resume();
        assertEquals(new Size(1440, 1080), awaitPreview(texture));

        // Leaving the screen ends the sky view's calculation thread.
        long running = skyViewThreads();
        controller.pause().stop().destroy();
        // Waits up to 20 × 50 ms, about 1 s, for the thread count to drop.
        for (int i = 0; i < 20 && skyViewThreads() == running; i++) {
            Thread.sleep(50);
        }
        assertEquals(running - 1, skyViewThreads());
    }

    private static long skyViewThreads() {
        // Counts live threads in the whole JVM whose name is exactly SkyViewCalc.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SkyViewCalc")).count();
    }

    @Test
    public void refusedPermissionShowsTheDialogAndOpensNoCamera() throws Exception {
        // No grantPermissions here, so the camera permission stays refused.
        ARCameraActivity activity = startAR().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.request_camera_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        PreviewTexture texture = makeTextureAvailable(activity);
        // Gives any camera thread a full second; a buffer still null means no camera was opened.
        Thread.sleep(1000);
        assertNull(texture.bufferSize);
    }
}
