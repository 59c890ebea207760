/*
 * Runs a back-camera preview for an activity: it picks the first back-facing camera and an output
 * size close to the view's shape, opens that camera, and streams a repeating preview request into
 * a TextureView. Opening starts from onResume when the texture is already available, or else from
 * onSurfaceTextureAvailable, and onPause closes the camera. A one-permit semaphore orders open and
 * close: openCamera takes the permit and the device callbacks return it, so closeCamera waits
 * until the open attempt has settled. Device callbacks, older-API session callbacks and repeating
 * requests run on a HandlerThread, and on API 30 and above the session callbacks run on a
 * single-thread executor.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must assign cameraController and textureView and register this activity as the
 * texture's listener, because onSurfaceTextureAvailable calls cameraController without a null
 * check.
 */
public abstract class CameraBaseActivity extends SensorActivity
        implements TextureView.SurfaceTextureListener {

    /**
     * True if the camera may be opened.
     */
    protected boolean cameraEnabled;

    /**
     * Built by a subclass; its constructor picks a camera right away, so the layouts it measures
     * must already have their sizes.
     */
    protected CameraController cameraController;
    /**
     * Checked for null in onResume before it is polled for availability; if it is null, the camera
     * opens only through the surface callback.
     */
    protected TextureView textureView;

    /**
     * True if the app is currently trying to open a Camera2 camera.
     */
    private boolean cameraOpened;

    /**
     * A lock protecting camera state.
     */
    private Semaphore cameraLock = new Semaphore(1);

    /**
     * Background thread
     */
    private ExecutorService executor;
    /**
     * Created in startBackgroundThread and cleared in stopBackgroundThread, so camera calls that
     * pass backgroundHandler or executor must fall between those two calls.
     */
    private HandlerThread backgroundThread;

    /**
     * A {@link Handler} for running tasks in the background.
     */
    private Handler backgroundHandler;

    /**
     * Holds one camera's device, request builder and session, and drives the steps from open
     * through preview to close; it reads and writes the activity's cameraOpened flag and
     * cameraLock.
     */
    class CameraController {
        // True once the capture session has been requested
        private boolean sessionCreated = false;
        private String cameraId;
        private Size previewSize;
        private TextureView previewView;
        private CameraDevice cameraDevice;
        private CaptureRequest.Builder requestBuilder;
        private CameraCaptureSession captureSession;
        /**
         * Runs on backgroundHandler, the handler that was passed to CameraManager.openCamera.
         */
        private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onClosed(@NonNull CameraDevice camera) {
                LogUtil.logWarning("check1", "Camera onClosed");
                super.onClosed(camera);
            }

            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                LogUtil.logWarning("check1", "Camera onOpened");
                // Stores the device and starts the session, then returns the permit that openCamera
                // took, so a closeCamera waiting for it finds the device to close.
                cameraDevice = camera;
                createPreviewSession();
                cameraLock.release();
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                LogUtil.logWarning("check1", "Camera onDisconnected");
                // Clearing cameraDevice lets a later closeCamera skip the device, and it also
                // stops onConfigured from starting a preview.
                cameraLock.release();
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                LogUtil.logWarning("check1", "Camera onError");
                cameraLock.release();
                camera.close();
                cameraDevice = null;
            }
        };
        /**
         * Delivered on the executor on API 30 and above, and on backgroundHandler below that.
         */
        CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                LogUtil.logWarning("check1", "Camera onConfigured");
                // The camera is already closed
                if (cameraDevice == null) {
                    return;
                }
                // When the session is ready, we start displaying the preview.
                captureSession = session;
                updatePreview();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                LogUtil.logWarning("check1", "Camera onConfigureFailed");
                // Runs on the executor's thread, which has no looper for a toast.
                runOnUiThread(() -> Toast.makeText(CameraBaseActivity.this, "onConfigureFailed",
                        Toast.LENGTH_LONG).show());
            }
        };

        // Constructors
        public CameraController(TextureView textureView) {
            this.previewView = textureView;
            // Chooses cameraId and previewSize now, so openCamera and createPreviewSession can use
            // them later.
            this.selectCamera();
        }

        private void createPreviewSession() {
            // If the texture is not ready yet, no session is made, and onOpened still returns the
            // lock.
            if (!this.previewView.isAvailable()) {
                return;
            }
            SurfaceTexture texture = this.previewView.getSurfaceTexture();
            // Sizes the texture's buffers to the chosen camera output, so the frames keep the
            // aspect ratio that selectCamera matched.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            try {
                this.requestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return;
            }
            this.requestBuilder.addTarget(surface);
            // updatePreview refuses to send requests until this flag is set. It is set before the
            // session is requested, since onConfigured may run on the executor's thread first.
            this.sessionCreated = true;
            try {
                // API 30 and above use SessionConfiguration with the executor. Older versions use
                // the handler overload. Both need startBackgroundThread to have run first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<OutputConfiguration> outputConfigurations = new ArrayList<>();
                    // Both hooks have empty bodies and run around the building of the single
                    // output configuration.
                    CompatPreparer.prepare();
                    outputConfigurations.add(OutputConfigurations.createOutputConfiguration(surface));
                    CompatFinalizer.finish();
                    SessionConfiguration sessionConfiguration = SessionConfigurations.createSessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputConfigurations,
                            executor, sessionStateCallback);
                    this.cameraDevice.createCaptureSession(sessionConfiguration);
                } else {
                    @SuppressWarnings("deprecation")
                    List<Surface> surfaces = Collections.singletonList(surface);
                    this.cameraDevice.createCaptureSession(surfaces, sessionStateCallback, backgroundHandler);
                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        /**
         * A frame request goes out only when a session and a device both exist, an open is in
         * progress and the session was requested; otherwise the call does nothing.
         */
        private void updatePreview() {
            if (null == this.captureSession) {
                return;
            }
            if (null == this.cameraDevice) {
                return;
            }
            if (!cameraOpened) {
                return;
            }
            if (!this.sessionCreated) {
                return;
            }
            // Continuous-video autofocus keeps refocusing without a trigger, which suits a live
            // preview.
            this.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            try {
                if (null != this.captureSession) {
                    // The repeating request has no capture listener and runs until the session is
                    // closed or replaced.
                    this.captureSession.setRepeatingRequest(this.requestBuilder.build(), null, backgroundHandler);
                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // Sets camera id and size for preview
        public void selectCamera() {
            LogUtil.logWarning("check1", "Camera init()");
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                // 最適なカメラの解像度を決めてください。
                RelativeLayout layoutGL = findViewById(R.id.layoutGL);
                // The width over height of the view, for example 1080x1920 gives 0.5625; a height
                // of zero gives a non-finite ratio.
                double vfAspectRatio = layoutGL.getWidth() / (double) layoutGL.getHeight();
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    // 背面カメラを選ぶ
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        this.cameraId = cameraId;
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
                        // A large starting value, so the first listed size is always taken and
                        // later sizes replace it only when strictly closer; on a tie the earlier
                        // size is kept.
                        double bestDiff = 9999;
                        for (Size outputSize : outputSizes) {
                            double w = outputSize.getWidth();
                            double h = outputSize.getHeight();
                            // Height over width is used because the listed sizes are compared with
                            // a portrait view; for example 1920x1080 gives 0.5625 and matches the
                            // 1080x1920 view exactly.
                            double aspectRatio = h / w;
                            // プレビュー画面のアスペクト比に合ったものを選択する
                            double newDiff = aspectRatio > vfAspectRatio ? aspectRatio - vfAspectRatio : vfAspectRatio - aspectRatio;
                            if (newDiff < bestDiff) {
                                previewSize = outputSize;
                                bestDiff = newDiff;
                            }
                        }
                        LogUtil.logVerbose("mCameraSize " + previewSize);
                        // Only the first back-facing camera listed is used; with none, cameraId
                        // and previewSize stay null.
                        break;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        // Connects to camera
        public void openCamera() {
            LogUtil.logWarning("check1", "Camera open()");
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // PreviewViewの動的設定
            {
                RelativeLayout layout = findViewById(R.id.layout);
                // The width and height are swapped so the landscape output size is scaled as a
                // portrait frame.
                Size baseSize = new Size(previewSize.getHeight(), previewSize.getWidth());
                Size targetSize = new Size(layout.getWidth(), layout.getHeight());
                // For example a 1920x1080 preview becomes a 1080x1920 base; fitting it into
                // 1000x1600 gives min(0.926, 0.833), which is 0.833, so the view is 900x1600.
                float vfScale = CameraBaseActivity.computeFitScale(baseSize, targetSize);
                RelativeLayout.LayoutParams vfParams = new RelativeLayout.LayoutParams(
                        (int) (previewSize.getHeight() * vfScale),
                        (int) (previewSize.getWidth() * vfScale)
                );
                // The scaled view is centered, so any leftover space falls evenly on both sides of
                // it.
                vfParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                previewView.setLayoutParams(vfParams);
                // SkyViewをPreviewViewと同じサイズに設定
                SkyView skyView = findViewById(R.id.skyview);
                // SkyView shares the same LayoutParams object, so both views get the same size and
                // position.
                skyView.setLayoutParams(vfParams);
            }

            try {
                // cameraLock has one permit. It is taken here and returned by onOpened,
                // onDisconnected or onError, or below when the open request itself fails. On
                // timeout, the RuntimeException is not caught here and reaches the caller.
                if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                manager.openCamera(this.cameraId, this.deviceStateCallback, backgroundHandler);
                // Set as soon as the open request is accepted, before onOpened runs, so a second
                // open from onResume is skipped.
                cameraOpened = true;
            } catch (CameraAccessException e) {
                cameraLock.release();
                e.printStackTrace();
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
            } catch (RejectedExecutionException e) {
                cameraLock.release();
                e.printStackTrace();
            } catch (SecurityException e) {
                cameraLock.release();
                e.printStackTrace();
            }
        }

        // Disconnects current camera
        public void closeCamera() {
            LogUtil.logWarning("check1", "Camera close()");
            try {
                // Blocks until an open callback or a failed open has returned the permit, so a
                // device that is still opening is not missed.
                cameraLock.acquire();
                if (this.captureSession != null) {
                    this.captureSession.close();
                    this.captureSession = null;
                }
                if (this.cameraDevice != null) {
                    this.cameraDevice.close();
                    this.cameraDevice = null;
                }

            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } finally {
                // Always hands the permit back and marks the camera as not opened, so the next
                // openCamera can take the lock.
                cameraLock.release();
                cameraOpened = false;
            }
        }
    }

    /**
     * Returns the largest scale that keeps originalSize inside fitsInSize. For example, 200x100
     * into 400x400 gives min(2.0, 4.0), which is 2.0, and the result is 400x200.
     */
    public static float computeFitScale(Size originalSize, Size fitsInSize) {
        int width = originalSize.getWidth();
        int height = originalSize.getHeight();
        // A zero or negative source size returns 0 instead of dividing by zero.
        if (width <= 0 || height <= 0) {
            return 0;
        }
        float xr = (float) fitsInSize.getWidth() / (float) width;
        float yr = (float) fitsInSize.getHeight() / (float) height;
        // The smaller ratio is used, so neither side of the result goes past the target.
        return (yr > xr) ? xr : yr;
    }

    protected void startBackgroundThread() {
        LogUtil.logWarning("check1", "Camera startBackgroundThread()");
        // This looper carries the device callbacks, the session callbacks below API 30, and the
        // repeating preview request.
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // ExecutorService
        executor = Executors.newSingleThreadExecutor();
    }

    protected void stopBackgroundThread() {
        LogUtil.logWarning("check1", "Camera stopBackgroundThread()");
        // quitSafely lets the messages already queued finish, and join waits for the thread to end
        // before the handler is cleared.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
            // shutdown lets session callbacks that are already queued run, but refuses new ones.
            executor.shutdown();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.cameraOpened = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Start the thread associated with the Camera2 API.
        startBackgroundThread();

        // If the SurfaceTexture is already available, open the camera from here.
        if (null == textureView) {
            // Without a texture view there is nothing to check; the camera then opens only when
            // onSurfaceTextureAvailable runs.
            return;
        }
        // Covers a resume where the texture survived the pause, since onSurfaceTextureAvailable is
        // not called again for it.
        if (textureView.isAvailable()) {
            if (!this.cameraOpened) {
                if (cameraEnabled) {
                    this.cameraController.openCamera();
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        if (this.cameraController != null) {
            // The camera is closed while the handler thread and executor still run, so its pending
            // callbacks can still be delivered.
            this.cameraController.closeCamera();
        }
        stopBackgroundThread();

        super.onPause();
    }

    /* ************************************************************
     * SurfaceTextureListener
     * *************************************************************/

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (cameraEnabled) {
            // Runs once the texture exists; nothing opens when cameraEnabled is false.
            this.cameraController.openCamera();
        }
    }

    /**
     * The preview size and layout are not recomputed when the surface size changes.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture when it is
        // destroyed.
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
