/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): reports
 * and log lines are logged while collection is on; nothing is kept or sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        if (mEnabled) {
            Log.i(TAG, "log " + message);
        }
    }

    public synchronized void recordException(Throwable throwable) {
        if (mEnabled) {
            Log.i(TAG, "report " + throwable);
        }
    }

    /**
     * The flag lives only in memory here, whereas Crashlytics persists this choice across app
     * launches.
     */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }

    public synchronized void deleteUnsentReports() {
        Log.i(TAG, "unsent reports deleted");
    }
}
