/*
 * Turns Firebase Analytics and Crashlytics collection on or off, clears queued crash reports and
 * records non-fatal errors. The two setters and deleteUnsentReports return early when isInUnitTest
 * is true, while recordException has no such check. applyGdprUdcChoice keeps the stored
 * share-analytics preference and both collection switches in step.
 */
package com.zalvono.vpnplus.core

import android.content.Context
import android.os.Build

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.vpnplus.model.AppPreferenceManager

object FirebaseAnalyticsUtil {
    val isInUnitTest: Boolean
        get() = "robolectric" == Build.FINGERPRINT

    @JvmStatic
    fun setAnalyticsCollectionEnabled(isEnable: Boolean) {
        if (isInUnitTest) {
            return
        }
        Firebase.analytics.setAnalyticsCollectionEnabled(isEnable)
    }

    @JvmStatic
    fun setCrashlyticsEnabled(isEnable: Boolean) {
        if (isInUnitTest) {
            return
        }
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(isEnable)
    }

    @JvmStatic
    fun applyGdprUdcChoice(context: Context, fromDialog: Boolean, agreementInfo: AgreementInfo) {
        if (fromDialog) {
            val changeFirebaseSetting = agreementInfo.isAgreeUdc
            // Only a dialog answer that differs from the stored preference changes anything. A
            // repeated answer, or a call with fromDialog false, leaves both the preference and
            // Firebase untouched.
            if (AppPreferenceManager.isShareAnalytics(context) != changeFirebaseSetting) {
                AppPreferenceManager.setShareAnalytics(context, changeFirebaseSetting)
                setAnalyticsCollectionEnabled(changeFirebaseSetting)
                setCrashlyticsEnabled(changeFirebaseSetting)
            }
        }
    }

    @JvmStatic
    fun deleteUnsentReports() {
        if (isInUnitTest) {
            return
        }
        Firebase.crashlytics.deleteUnsentReports()
    }

    @JvmStatic
    fun recordException(e: Throwable) {
        // Logged first so the message is attached to the non-fatal report recorded next.
        FirebaseCrashlytics.getInstance().log("Non-fatal exceptions occurred.")
        Firebase.crashlytics.recordException(e)
    }
}
