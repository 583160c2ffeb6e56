/*
 * Runs the app's networking against a local self-signed VpnServer. First the web query and then
 * the tunnel must both fail while the server's certificate is unknown. The certificate is then
 * trusted under the same host:port text, and a new manager can query and log in. The order
 * matters: the refusals are checked before trust is stored, because the stored trust would make
 * them pass.
 */
package com.zalvono.vpnplus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.UntrustedCertificateException;
import com.zalvono.vpnplus.core.LoginData;
import com.zalvono.vpnplus.core.TunnelInterface;

import io.netty.handler.codec.DecoderException;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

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
        // try-with-resources stops the server even when an assertion fails inside.
        try (VpnServer server = new VpnServer(new VpnServer.Settings().account("alice:secret"))) {
            // The same host:port string goes to the manager and later to trust, which stores the
            // fingerprint under exactly that key.
            String spec = "127.0.0.1:" + server.getPort();
            HttpUrl url = HttpUrl.get("https://" + spec);
            try {
                new ConnectionManager(url, app, spec).queryAll().blockingGet();
                // This line is reached only if the untrusted query finished without error. It
                // throws an AssertionError, which is not a RuntimeException, so the catch below
                // lets it through.
                throw new AssertionError("accepted");
            } catch (RuntimeException e) {
                // blockingGet wraps the checked failure
                assertEquals(server.getCertificate(), ((UntrustedCertificateException) e.getCause()).getCertificate());
            }
            // the tunnel trusts it no more, also with a kept session id that skips the web login
            Throwable end = tunnelEnd(spec);
            // The message shows what ended the tunnel instead, or "null" when nothing arrived
            // within the wait.
            assertTrue(String.valueOf(end), end instanceof SSLHandshakeException);

            // This stores the SHA-256 fingerprint of the server's certificate in the app's
            // preferences, so anything built afterwards finds it.
            CertificateStorageManager.getInstance(app).trust(spec, server.getCertificate());
            ConnectionManager manager = new ConnectionManager(url, app, spec);
            assertTrue(manager.queryAll().blockingGet());
            // login takes the encryption info just fetched from the server. The check needs only a
            // non-null session id in the result.
            assertNotNull(manager.login("alice", "secret", manager.getEncryptInfo().blockingGet(), null).blockingGet().sid);
        }
    }

    /**
     * Starts a tunnel with login data that already holds a session id and waits up to 20 seconds
     * for the first failure the listener reports. It then closes the tunnel and returns that
     * failure, or null if none came.
     */
    private static Throwable tunnelEnd(String spec) throws InterruptedException {
        // The listener adds causes to a thread-safe blocking queue, and the test thread waits on
        // poll for one to arrive.
        BlockingQueue<Throwable> ends = new LinkedBlockingQueue<>();
        LoginData kept = new LoginData(spec, "alice", "secret", null);
        kept.setSessionId("kept");
        TunnelInterface tunnel = new TunnelInterface();
        tunnel.setTunnelInterfaceListener(new TunnelInterface.TunnelInterfaceListener() {
            @Override
            public void onTunnelInterfaceOpened() {
            }

            @Override
            public void onTunnelInterfaceReasserting() {
            }

            @Override
            public void onTunnelInterfaceClosed(Throwable cause) {
                // the close below has none
                if (cause != null) {
                    ends.add(cause);
                }
            }

            @Override
            public void onTunnelInterfaceAborted(Throwable cause) {
                ends.add(cause);
            }

            @Override
            public void onTunnelInterfaceConnected(Socket socket) {
            }
        });
        tunnel.startTunnel(kept, RuntimeEnvironment.getApplication());
        Throwable end = ends.poll(20, TimeUnit.SECONDS);
        // The tunnel is closed after the wait so that a running tunnel does not outlive the test.
        tunnel.closeTunnel(null);
        // Netty wraps failures raised while decoding in DecoderException. One level is unwrapped
        // so the caller sees the handshake exception itself.
        return end instanceof DecoderException ? end.getCause() : end;
    }
}
