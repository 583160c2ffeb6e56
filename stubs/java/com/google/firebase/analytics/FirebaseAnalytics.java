/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): events are
 * kept and logged while collection is on; nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private final List<String> mEvents = new ArrayList<>();
    private boolean mEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (mEnabled) {
            String event = name + " " + params;
            mEvents.add(event);
            Log.i(TAG, "event " + event);
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }
}
