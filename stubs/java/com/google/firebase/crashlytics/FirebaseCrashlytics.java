/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): reports
 * and log lines are kept and logged while collection is on; deleteUnsentReports drops the kept
 * reports; nothing is sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> mReports = new ArrayList<>();
    private boolean mEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        if (mEnabled) {
            mReports.add(message);
            Log.i(TAG, "log " + message);
        }
    }

    public synchronized void recordException(Throwable throwable) {
        if (mEnabled) {
            mReports.add(Log.getStackTraceString(throwable));
            Log.i(TAG, "report " + throwable);
        }
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }

    public synchronized void deleteUnsentReports() {
        mReports.clear();
        Log.i(TAG, "unsent reports deleted");
    }
}
