/*
 * Stand-in for the maker's library class
 * com.zalvono.sylib.sycertificatemanager.interceptor.SynoCertificateInterceptor (not served by any
 * registry): gives the client a trust manager that accepts a server certificate valid for the
 * system's trust store or trusted by the user for that host, and turns a refused one into an
 * UntrustedCertificateException carrying the certificate.
 */
package com.zalvono.sylib.sycertificatemanager.interceptor;

import android.content.Context;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.UntrustedCertificateException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class SynoCertificateInterceptor implements Interceptor {

    private final CertificateStorageManager mStorage;
    private final String mHost;
    private volatile X509Certificate mRefused;

    public SynoCertificateInterceptor(OkHttpClient.Builder builder, Context context, String spec) {
        mStorage = CertificateStorageManager.getInstance(context);
        mHost = spec;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
            X509TrustManager trustManager = new UserTrustManager(system);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        mRefused = null;
        try {
            return chain.proceed(chain.request());
        } catch (SSLException e) {
            X509Certificate refused = mRefused;
            if (refused != null) {
                throw new UntrustedCertificateException(mHost, refused);
            }
            throw e;
        }
    }

    private class UserTrustManager implements X509TrustManager {
        private final X509TrustManager system;

        UserTrustManager(X509TrustManager system) {
            this.system = system;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                system.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (!mStorage.isTrusted(mHost, chain[0])) {
                    mRefused = chain[0];
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }
}
