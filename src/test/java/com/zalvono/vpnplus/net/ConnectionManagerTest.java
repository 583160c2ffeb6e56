package com.zalvono.vpnplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.UntrustedCertificateException;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpnserver.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    @Test
    public void aSelfSignedServerIsRefusedUntilItsCertificateIsTrusted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (VpnServer server = new VpnServer(new VpnServer.Settings().account("alice:secret"))) {
            String spec = "127.0.0.1:" + server.getPort();
            HttpUrl url = HttpUrl.get("https://" + spec);
            try {
                new ConnectionManager(url, app, spec).queryAll().blockingGet();
                throw new AssertionError("accepted");
            } catch (RuntimeException e) {
                // blockingGet wraps the checked failure
                assertEquals(server.getCertificate(), ((UntrustedCertificateException) e.getCause()).getCertificate());
            }

            CertificateStorageManager.getInstance(app).trust(spec, server.getCertificate());
            ConnectionManager manager = new ConnectionManager(url, app, spec);
            assertTrue(manager.queryAll().blockingGet());
            assertNotNull(manager.login("alice", "secret", manager.getEncryptInfo().blockingGet(), null).blockingGet().sid);
        }
    }
}
