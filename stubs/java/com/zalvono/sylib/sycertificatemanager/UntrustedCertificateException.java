/*
 * Part of the stand-in for the maker's certificate manager library: the failure of a request to a
 * server whose certificate is not trusted, carrying that certificate and its host.
 */
package com.zalvono.sylib.sycertificatemanager;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

public class UntrustedCertificateException extends SSLPeerUnverifiedException {

    private final String host;
    // transient: the app stores failures as JSON, and the certificate is only needed in memory
    private final transient X509Certificate certificate;

    public UntrustedCertificateException(String host, X509Certificate certificate) {
        super("Untrusted server certificate for " + host);
        this.host = host;
        this.certificate = certificate;
    }

    public String getHost() {
        return host;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
