/*
 * Runs the login screen against a local VpnServer configured per test with accounts, limits and a
 * minimum client version. Each test fills the form and clicks login, then waits until the VPN
 * status is CONNECTED or the latest dialog shows a "|", and checks the dialog's text against the
 * app's error strings. Between connects on the same screen the previous dialog is dismissed.
 * tearDown stops the Host instance and closes any server that is still running.
 */
package com.zalvono.vpnplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.VpnStatus;
import com.zalvono.vpnplus.VpnStatus.Status;
import com.zalvono.vpnplus.activities.ConnectActivity;
import com.zalvono.vpnplus.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vpnserver.VpnServer;

/**
 * Each failure of a connect reaches the login screen as the dialog or field error that tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectErrorTest {

    private final Host host = new Host();
    /**
     * Set to null once a test closes the server itself, so that tearDown does not close it a
     * second time.
     */
    private VpnServer server;
    private ConnectActivity login;

    @Before
    public void setUp() {
        login = Host.openLoginScreen();
    }

    @After
    public void tearDown() {
        host.stop();
        if (server != null) {
            server.close();
        }
    }

    private void startServer(VpnServer.Settings settings, boolean trusted) throws Exception {
        server = new VpnServer(settings);
        if (trusted) {
            CertificateStorageManager.getInstance(RuntimeEnvironment.getApplication())
                    .trust("127.0.0.1:" + server.getPort(), server.getCertificate());
        }
    }

    /** Connects and gives the dialog that tells how it ended. */
    private String connect(String address, String account, String password) {
        Host.fillLoginForm(login, address, account, password);
        login.findViewById(R.id.btn_login).performClick();
        // The wait ends on either outcome, so a connect that fails and one that succeeds both
        // return the latest dialog's text.
        host.waitFor("the outcome of the connect",
                () -> VpnStatus.getStatus() == Status.CONNECTED || Host.latestDialogText().contains("|"));
        return Host.latestDialogText();
    }

    private String connect(String account, String password) {
        return connect("127.0.0.1:" + server.getPort(), account, password);
    }

    private void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void webApiRefusals() throws Exception {
        // Accounts are given as name:password with an optional third field. Here a wrong password
        // and a disabled account each map to their own message.
        startServer(new VpnServer.Settings().account("alice:secret").account("carol:pw:disabled"), true);
        assertTrue(connect("alice", "wrong").contains(login.getString(R.string.error_account_password)));
        dismissDialog();
        assertTrue(connect("carol", "pw").contains(login.getString(R.string.error_account_disabled)));
    }

    @Test
    public void oneTimeCodeIsAskedThenAccepted() throws Exception {
        startServer(new VpnServer.Settings().account("alice:secret:otp=123456"), true);
        assertTrue(connect("alice", "secret").startsWith(login.getString(R.string.error__login__otp_required__action)));

        Dialog otp = ShadowDialog.getLatestDialog();
        ((EditText) otp.findViewById(R.id.otp)).setText("654321");
        otp.findViewById(android.R.id.button1).performClick();
        host.waitFor("the wrong code dialog", () -> Host.latestDialogText()
                .startsWith(login.getString(R.string.error__login__otp_incorrect__action)));

        otp = ShadowDialog.getLatestDialog();
        ((EditText) otp.findViewById(R.id.otp)).setText("123456");
        otp.findViewById(android.R.id.button1).performClick();
        host.waitFor("CONNECTED", () -> VpnStatus.getStatus() == Status.CONNECTED);
    }

    @Test
    public void untrustedCertificateIsAskedThenTrusted() throws Exception {
        startServer(new VpnServer.Settings().account("alice:secret"), false);
        String dialog = connect("alice", "secret");
        // The trust prompt names the server's host and port; its positive button trusts the
        // certificate and goes on to connect, leaving exactly one stored certificate.
        assertTrue(dialog, dialog.contains("127.0.0.1:" + server.getPort()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.waitFor("CONNECTED", () -> VpnStatus.getStatus() == Status.CONNECTED);
        assertEquals(1, CertificateStorageManager.getInstance(login).getTrustedCertificates().size());
    }

    @Test
    public void tunnelRefusals() throws Exception {
        VpnServer.Settings settings = new VpnServer.Settings().account("dave:pw:novpn").account("erin:pw:elsewhere")
                .account("frank:pw:kicked").account("grace:pw");
        startServer(settings, true);
        assertTrue(connect("dave", "pw").contains(login.getString(R.string.error_no_permission)));
        dismissDialog();
        assertTrue(connect("erin", "pw").contains(login.getString(R.string.error_no_permission)));
        dismissDialog();
        assertTrue(connect("frank", "pw").contains(login.getString(R.string.error_connection_kicked_out)));
        dismissDialog();
        // The limit is changed on the same Settings object the running server was built with,
        // before grace connects.
        settings.tunnelLimit = 0;
        assertTrue(connect("grace", "pw").contains(login.getString(R.string.error_max_conn_reached)));
    }

    @Test
    public void oldClientAndUnreachableServer() throws Exception {
        VpnServer.Settings settings = new VpnServer.Settings().account("alice:secret");
        // A required version above the client's gives the update dialog.
        settings.minVersion = "9.0.0";
        startServer(settings, true);
        assertTrue(connect("alice", "secret").startsWith(login.getString(R.string.title_need_update_client)));
        dismissDialog();

        // The port is kept so that the same address can be tried after the server is closed;
        // nothing listens there, so the connect fails.
        int port = server.getPort();
        server.close();
        server = null;
        assertTrue(connect("127.0.0.1:" + port, "alice", "secret").contains(login.getString(R.string.error_connection_fail)));
        dismissDialog();

        // An IPv4-mapped IPv6 address in brackets fails the address check and ends as a field
        // error, not as a dialog.
        Host.fillLoginForm(login, "[::ffff:127.0.0.1]:" + port, "alice", "secret");
        login.findViewById(R.id.btn_login).performClick();
        host.waitFor("the address error", () -> ((EditText) login.findViewById(R.id.address)).getError() != null);
        assertEquals(login.getString(R.string.error_domain_name_ip), ((EditText) login.findViewById(R.id.address)).getError().toString());
    }
}
