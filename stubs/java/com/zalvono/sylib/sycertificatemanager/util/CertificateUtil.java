/*
 * Stand-in for the maker's library class
 * com.zalvono.sylib.sycertificatemanager.util.CertificateUtil (not served by any registry): asks the
 * user whether to trust a refused server certificate.
 */
package com.zalvono.sylib.sycertificatemanager.util;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.sylib.R;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.UntrustedCertificateException;

public class CertificateUtil {

    public interface CallBack {
        void trust();

        void unTrust();
    }

    /**
     * Trust stores the certificate for its host and calls trust(); Cancel calls unTrust(); the
     * third button opens the certificate manager activity.
     */
    public static void handleCertificateError(Throwable error, Activity activity, CallBack callBack, Class<?> managerActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.certificate_untrusted_title)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callBack.unTrust())
                .setNeutralButton(R.string.certificate_manage,
                        (dialog, which) -> activity.startActivity(new Intent(activity, managerActivity)));
        if (error instanceof UntrustedCertificateException && ((UntrustedCertificateException) error).getCertificate() != null) {
            UntrustedCertificateException untrusted = (UntrustedCertificateException) error;
            builder.setMessage(activity.getString(R.string.certificate_untrusted_message, untrusted.getHost(),
                            untrusted.getCertificate().getSubjectX500Principal().getName(),
                            CertificateStorageManager.fingerprint(untrusted.getCertificate())))
                    .setPositiveButton(R.string.certificate_trust, (dialog, which) -> {
                        CertificateStorageManager.getInstance(activity).trust(untrusted.getHost(), untrusted.getCertificate());
                        callBack.trust();
                    });
        } else {
            builder.setMessage(error.getLocalizedMessage());
        }
        builder.show();
    }
}
