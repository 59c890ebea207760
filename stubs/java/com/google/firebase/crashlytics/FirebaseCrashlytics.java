/* Stand-in for Firebase Crashlytics' FirebaseCrashlytics (stubs/): one instance per process;
 * breadcrumb messages are sent nowhere, only written to the log (tag "FirebaseCrashlytics").
 * Not the real SDK. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }
}
