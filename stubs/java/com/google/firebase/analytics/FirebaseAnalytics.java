/* Stand-in for Firebase Analytics' FirebaseAnalytics (stubs/): one instance per process; user
 * properties and events are sent nowhere, only written to the log (tag "FirebaseAnalytics") where
 * Robolectric's ShadowLog can read them. The Param and Event names are the real constants' values.
 * Not the real SDK. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";

        protected Param() {
        }
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";

        protected Event() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty " + name + "=" + value);
    }

    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent ").append(name);
        if (params != null) {
            text.append(' ').append('{');
            boolean first = true;
            // Keys are sorted, so the logged line doesn't depend on the Bundle's order. A null
            // Bundle logs just the event name, where the real SDK would send an event without
            // parameters.
            for (String key : new java.util.TreeSet<>(params.keySet())) {
                if (!first) text.append(", ");
                first = false;
                text.append(key).append('=').append(params.get(key));
            }
            text.append('}');
        }
        Log.d(TAG, text.toString());
    }
}
