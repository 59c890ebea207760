/*
 * Follows Settings' five switches through one life cycle. The test checks their defaults, the
 * effect of each click on the shared Storage singleton and on the window, the values written to
 * the preferences once the activity is paused and destroyed, and their return on a new Settings.
 * Sensors are added to Robolectric's sensor manager before the launcher starts. The AR camera
 * switch is enabled only when both an accelerometer and a magnetic sensor exist; otherwise its
 * label names each missing sensor.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** Settings' switches, saved on pause and read back on the next create. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesTest {

    private static void addSensor(int type) {
        // Adds a sensor of the given type to the application's sensor manager. Call it before
        // opening the Settings that should see the sensor.
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    }

    private static boolean keepsScreenOn(SettingActivity settings) {
        // Reads the window flag directly, so the check covers the effect on the window and not
        // just the switch state.
        return (settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void switchesAreSavedOnPauseAndReadBackOnNextCreate() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity main = SettingsScreens.startMain();

        ActivityController<SettingActivity> controller = SettingsScreens.openSettings(main);
        SettingActivity settings = controller.get();
        Switch dateTime = settings.findViewById(R.id.dateTimeSwitch);
        Switch summer = settings.findViewById(R.id.enableSummer);
        Switch winter = settings.findViewById(R.id.enableWinter);
        Switch arCamera = settings.findViewById(R.id.enableARCamera);
        Switch keepScreenOn = settings.findViewById(R.id.disableSleepMode);
        // Defaults with both sensors present: date/time and keep-screen-on off; summer, winter and
        // AR camera on.
        assertFalse(dateTime.isChecked());
        assertTrue(summer.isChecked());
        assertTrue(winter.isChecked());
        assertTrue(arCamera.isEnabled());
        assertTrue(arCamera.isChecked());
        assertFalse(keepScreenOn.isChecked());
        assertFalse(keepsScreenOn(settings));

        // Each click flips one switch. Storage shows the change at once, before any pause, and the
        // keep-screen-on flag reaches the window straight away.
        dateTime.performClick();
        summer.performClick();
        winter.performClick();
        arCamera.performClick();
        keepScreenOn.performClick();
        assertTrue(storage().getDateTime());
        assertFalse(storage().getEnableSummer());
        assertFalse(storage().getEnableWinter());
        assertFalse(storage().getEnableARCamera());
        assertTrue(keepsScreenOn(settings));

        // The preferences are checked only after pause, stop and destroy. Each getBoolean fallback
        // is the opposite of the expected value, so a key that was never written fails the check.
        // Keep-screen-on is saved under mDisableSleepMode.
        controller.pause().stop().destroy();
        SharedPreferences prefs = SettingsScreens.prefs();
        assertTrue(prefs.getBoolean("dateTime", false));
        assertFalse(prefs.getBoolean("enableSummer", true));
        assertFalse(prefs.getBoolean("enableWinter", true));
        assertFalse(prefs.getBoolean("enableARCamera", true));
        assertTrue(prefs.getBoolean("mDisableSleepMode", false));

        // A new Settings opened from the same launcher must restore every switch and apply the
        // window flag again from saved state.
        SettingActivity again = SettingsScreens.openSettings(main).get();
        assertTrue(((Switch) again.findViewById(R.id.dateTimeSwitch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.enableSummer)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.enableWinter)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.enableARCamera)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.disableSleepMode)).isChecked());
        assertTrue(keepsScreenOn(again));
    }

    @Test
    public void arCameraSwitchIsDisabledWithTheMissingSensorsNamed() {
        // No sensors are added here, so both are missing. The switch is disabled and unchecked,
        // and its text is the description, a newline, then both missing-sensor messages separated
        // by a space.
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();
        Switch arCamera = settings.findViewById(R.id.enableARCamera);
        assertFalse(arCamera.isEnabled());
        assertFalse(arCamera.isChecked());
        assertEquals(settings.getString(R.string.ar_camera_description) + "\n"
                + settings.getString(R.string.accele_sensor_not_available) + " "
                + settings.getString(R.string.magnetic_sensor_not_available), arCamera.getText().toString());

        // With an accelerometer only the magnetic sensor is named.
        addSensor(Sensor.TYPE_ACCELEROMETER);
        // A new launcher and Settings are opened so that the switch is built with the
        // accelerometer now present.
        arCamera = SettingsScreens.openSettings(SettingsScreens.startMain()).get().findViewById(R.id.enableARCamera);
        assertFalse(arCamera.isEnabled());
        assertEquals(settings.getString(R.string.ar_camera_description) + "\n"
                + settings.getString(R.string.magnetic_sensor_not_available), arCamera.getText().toString());
    }

    private static Storage storage() {
        return Storage.getInstance();
    }
}
