/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): events are
 * logged while collection is on; nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private boolean mEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (mEnabled) {
            Log.i(TAG, "event " + name + " " + params);
        }
    }

    /**
     * The flag lives only in memory here, whereas Firebase persists this choice across app
     * launches.
     */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }
}
