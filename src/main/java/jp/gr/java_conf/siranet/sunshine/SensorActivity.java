/*
 * Reads the accelerometer and magnetometer while the activity is resumed and turns them into
 * orientation angles for subclasses. Each event keeps a copy of the latest reading; once both
 * kinds have arrived, every event rebuilds the rotation matrix, takes the orientation, passes it
 * through orientationFilter and stores bearing, pitch and roll. CompassMapActivity converts
 * bearing with Math.toDegrees, so it is used as radians.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * 方位を取得するActivityの基本部分
 */
public abstract class SensorActivity extends CustomActivity implements SensorEventListener {

    private SensorManager sensorManager = null;
    // 計測値反映用
    private float[] gravity = null;            // 加速度
    private float[] geomagnetic = null;        // 地磁気
    private float[] rotationMatrix = new float[9];        // 変換行列(回転)
    private float[] remappedMatrix = new float[9];        // 変換行列
    private float[] orientationAngles = new float[3];        // 変換後のx,y,z軸の角度
    private float[] smoothedAngles = new float[3];        // フィルタ後のx,y,z軸の角度

    protected double pitch;
    protected double roll;
    protected double bearing;

    OrientationFilter orientationFilter;

    /**
     * True only when both sensors exist; onCreate stores the result in storage.
     */
    private boolean hasRequiredSensors() {
        Sensor sensorGravity = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor sensorMagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        return sensorGravity != null && sensorMagnetic != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // The framework may reuse event objects, so the values are copied.
            gravity = event.values.clone();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            geomagnetic = event.values.clone();
            break;
        }

        // Nothing is computed until both readings have arrived at least once.
        if ((gravity != null) && (geomagnetic != null)) {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
            // Remapping X to X and Y to Y leaves the device axes as they are.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
            // Fills azimuth, pitch and roll, in radians.
            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            smoothedAngles = orientationFilter.toEulerAngles(orientationAngles);
            // Filtered azimuth plus storage's declination gives the bearing.
            bearing = smoothedAngles[0] + storage.getDeclination();
            pitch = smoothedAngles[1];
            roll = smoothedAngles[2];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sensorManager must be assigned before hasRequiredSensors runs below.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        orientationFilter = new OrientationFilter();
        storage.setSensorAvailable(hasRequiredSensors());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // リスナー登録
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        // Both sensors deliver to the same onSensorChanged, which tells them apart by type;
        // onPause removes both registrations with one call.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // リスナー解除
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
