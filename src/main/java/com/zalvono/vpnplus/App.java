/*
 * Sets up process-wide services once when the app starts: the HTTP client context, the default
 * keystore singleton, profile version migration, analytics consent, certificate sync and, on older
 * Android, a security provider. The analytics consent is read once from preferences and handed to
 * GDPRHelper along with a getter and a setter callback. It is then applied to Firebase analytics
 * and crash reporting directly, and the setter callback repeats those same steps whenever the
 * choice changes.
 */
package com.zalvono.vpnplus;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.CertificateSyncListener;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylibx.gdprhelper.AppType;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.vpnplus.core.FirebaseAnalyticsUtil;
import com.zalvono.vpnplus.model.AppPreferenceManager;
import com.zalvono.vpnplus.model.ProfileManager;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class App extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Http
        SyHttpClient.setContext(getApplicationContext());

        // Keystore
        KeyStoreHelper.initDefaultSingleton(getApplicationContext());

        ProfileManager.getInstance(getApplicationContext()).doMigrateVersion();

        // Analytics
        boolean isShareAnalytics = AppPreferenceManager.isShareAnalytics(getApplicationContext());
        // The getter reads preferences on every call instead of reusing the captured
        // isShareAnalytics, so it sees later changes. The setter saves the choice first and clears
        // unsent reports only when consent is withdrawn.
        GDPRHelper.init(this, AppType.global(R.string.app_name), isShareAnalytics, context -> AppPreferenceManager.isShareAnalytics(getApplicationContext()), b -> {
            AppPreferenceManager.setShareAnalytics(App.this.getApplicationContext(), b);
            if (!b) {
                FirebaseAnalyticsUtil.deleteUnsentReports();
            }
            FirebaseAnalyticsUtil.setAnalyticsCollectionEnabled(b);
            FirebaseAnalyticsUtil.setCrashlyticsEnabled(b);
            return true;
        });
        // This mirrors the callback for the startup value, so collection matches the stored choice
        // from launch. For example, false clears pending reports and turns off both analytics and
        // crash reporting.
        if (!isShareAnalytics) {
            FirebaseAnalyticsUtil.deleteUnsentReports();
        }
        FirebaseAnalyticsUtil.setAnalyticsCollectionEnabled(isShareAnalytics);
        FirebaseAnalyticsUtil.setCrashlyticsEnabled(isShareAnalytics);

        // certificate manager
        CertificateStorageManager
                .getInstance(this)
                .queryCertificatesFromSynoApps(new CertificateSyncListener() {
                    @Override
                    public void onSyncComplete() {
                        // donothing
                    }
                });

        // Install the Conscrypt security provider on older Android versions
        if (Build.VERSION.SDK_INT < 29) {
            // Position 1 makes Conscrypt the most preferred provider for JCA lookups; this happens
            // only below API 29.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
    }
}
