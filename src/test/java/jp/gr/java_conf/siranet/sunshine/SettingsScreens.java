/*
 * Drives the screens under Robolectric as a user would: start the launcher, click a button, then
 * build the activity whose start intent that click recorded. Every step ends with idle, which runs
 * all queued main-looper tasks so that posted callbacks have finished before a test reads a view.
 * follow must come straight after the click, because it takes the next started activity from the
 * source screen's recorded list.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens as a user reaches them: the launcher, its settings button, and the activity a
 * screen starts next.
 */
final class SettingsScreens {
    private SettingsScreens() {
    }

    /** The app's own preferences file, where the screens save and restore. */
    static SharedPreferences prefs() {
        // Tests write here before startMain so that the restore on create sees their values.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity and lets the map stand-in report ready. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** MainActivity's settings button, then the SettingActivity it starts. */
    static ActivityController<SettingActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.settingsButton).performClick();
        return follow(main, SettingActivity.class);
    }

    /** Clicks the view with the given id on the screen, then builds the activity it starts. */
    static <T extends Activity> ActivityController<T> click(Activity from, int id, Class<T> next) {
        from.findViewById(id).performClick();
        return follow(from, next);
    }

    /** Builds the activity the given screen started last, with the intent it was started with. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click started some other activity, rather than building the wrong
        // screen. When nothing was started, the intent is null and this line throws.
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // Building with the recorded intent passes its extras on. setup runs create, start and
        // resume, and the looper is drained after that.
        ActivityController<T> controller = Robolectric.buildActivity(next, intent).setup();
        idle();
        return controller;
    }
}
