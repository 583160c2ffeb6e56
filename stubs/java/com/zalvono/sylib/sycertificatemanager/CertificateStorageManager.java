/*
 * Stand-in for the maker's library class
 * com.zalvono.sylib.sycertificatemanager.CertificateStorageManager (not served by any registry):
 * keeps the server certificates the user chose to trust, per host, by SHA-256 fingerprint, in the
 * app's private preferences.
 */
package com.zalvono.sylib.sycertificatemanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CertificateStorageManager {

    private static final String PREFERENCES = "trusted_certificates";
    private static CertificateStorageManager sInstance;

    private final SharedPreferences mPreferences;

    public static synchronized CertificateStorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CertificateStorageManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private CertificateStorageManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sibling apps of the maker would share their trusted certificates here; there are none, so
     * the sync finds nothing and completes.
     */
    public void queryCertificatesFromSynoApps(CertificateSyncListener listener) {
        listener.onSyncComplete();
    }

    public void trust(String host, X509Certificate certificate) {
        mPreferences.edit().putString(host, fingerprint(certificate)).commit();
    }

    public boolean isTrusted(String host, X509Certificate certificate) {
        return fingerprint(certificate).equals(mPreferences.getString(host, null));
    }

    /**
     * Host and fingerprint pairs, ordered by host.
     */
    public List<Map.Entry<String, String>> getTrustedCertificates() {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            sorted.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return new ArrayList<>(sorted.entrySet());
    }

    public void remove(String host) {
        mPreferences.edit().remove(host).commit();
    }

    public static String fingerprint(X509Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
