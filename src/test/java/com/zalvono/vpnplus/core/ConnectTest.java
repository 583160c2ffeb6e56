/*
 * Drives the whole app under Robolectric against a local VpnServer: each test opens a fresh login
 * screen, starts the server, trusts its certificate, submits the form and waits through Host until
 * VpnStatus reports CONNECTED. Assertions then read what the VPN service gave
 * ShadowVpnServiceBuilder, the notification with id 1, the screens started, and the counters the
 * server keeps. VpnStatus, the shadow builder fields and the manager singletons are shared static
 * state, so every test relies on tearDown stopping the host and closing the server.
 */
package com.zalvono.vpnplus.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.VpnStatus;
import com.zalvono.vpnplus.VpnStatus.Status;
import com.zalvono.vpnplus.activities.ConnectActivity;
import com.zalvono.vpnplus.activities.ConnectedActivity;
import com.zalvono.vpnplus.activities.SettingsActivity;
import com.zalvono.vpnplus.model.HistoryLogManager;
import com.zalvono.vpnplus.model.ProfileManager;
import com.zalvono.vpnplus.testing.Host;
import com.zalvono.vpnplus.testing.ShadowVpnServiceBuilder;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import vpnserver.VpnServer;

/**
 * The login screen, SslVpnService and TunnelInterface against the VPN server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final Host host = new Host();
    /**
     * The server knows one account, alice with password secret; tests edit settings before connect
     * builds the server, or edit accounts.get("alice") afterwards to change how the next login is
     * treated.
     */
    private final VpnServer.Settings settings = new VpnServer.Settings().account("alice:secret");
    /**
     * Every test sets this, through connect or directly, because tearDown closes it without a null
     * check.
     */
    private VpnServer server;
    private ConnectActivity login;

    @Before
    public void setUp() {
        // A new login screen for each test; connect and the cancel test fill it in and press
        // login.
        login = Host.openLoginScreen();
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
    }

    private void connect(boolean autoReconnect) throws Exception {
        server = new VpnServer(settings);
        // The certificate is registered under the exact host:port string later typed into the
        // form, before login is pressed.
        CertificateStorageManager.getInstance(RuntimeEnvironment.getApplication())
                .trust("127.0.0.1:" + server.getPort(), server.getCertificate());
        Host.fillLoginForm(login, "127.0.0.1:" + server.getPort(), "alice", "secret");
        ((CheckBox) login.findViewById(R.id.remember_me_checkbox)).setChecked(autoReconnect);
        ((CheckBox) login.findViewById(R.id.auto_reconnect_checkbox)).setChecked(autoReconnect);
        login.findViewById(R.id.btn_login).performClick();
        // Returns only once the status reaches CONNECTED; the label names what was awaited.
        host.waitFor("CONNECTED", () -> VpnStatus.getStatus() == Status.CONNECTED);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Swaps the active network for a Wi-Fi entry whose detailed state and state are both
        // connected or both disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private Notification notification() {
        // Id 1 is the notification the connected service posts; this returns null once it is
        // cancelled.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void connectsAndShowsTheConnectedScreen() throws Exception {
        // Added before connect, which builds the server from settings, so the route reaches the
        // client.
        settings.routes.add("10.20.0.0/16");
        connect(false);

        // The builder fields record what the service set up: one address with prefix 24, one DNS
        // server, the single route, and an MTU of 1450.
        assertEquals(Arrays.asList("198.18.0.2/24"), ShadowVpnServiceBuilder.addresses);
        assertEquals(Arrays.asList("198.18.0.1"), ShadowVpnServiceBuilder.dnsServers);
        assertEquals(Arrays.asList("10.20.0.0/16"), ShadowVpnServiceBuilder.routes);
        assertEquals(1450, ShadowVpnServiceBuilder.mtu);
        // The profile is saved even though remember-me is off for this login.
        assertEquals("alice", ProfileManager.getInstance(login).getLatestProfile().getAccount());
        assertEquals("Connected", shadowOf(notification()).getContentTitle().toString());
        assertEquals("Disconnect", notification().actions[0].title.toString());

        // The login screen starts ConnectedActivity, but Robolectric does not launch it, so the
        // test builds its own instance next.
        assertEquals(ConnectedActivity.class.getName(), Host.nextStartedScreen(login).getComponent().getClassName());
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        // Runs pending work so the new screen has filled in its fields.
        host.pump();
        TextView ip = connected.findViewById(R.id.ip_info).findViewById(R.id.info_value);
        // The address is shown without the /24 prefix the builder received.
        assertEquals("198.18.0.2", ip.getText().toString());
    }

    @Test
    public void disconnectFromTheConnectedScreen() throws Exception {
        connect(false);
        ActivityController<ConnectedActivity> connected = Robolectric.buildActivity(ConnectedActivity.class).setup();
        host.pump();
        TextView server = connected.get().findViewById(R.id.server_info).findViewById(R.id.info_value);
        TextView account = connected.get().findViewById(R.id.account_info).findViewById(R.id.info_value);
        TextView time = connected.get().findViewById(R.id.connected_time);
        assertEquals("127.0.0.1:" + this.server.getPort(), server.getText().toString());
        assertEquals("alice", account.getText().toString());
        String before = time.getText().toString();
        // Passes only when a timer rewrites the connected time; an unchanged text would hang until
        // the wait fails.
        host.waitFor("the time to tick", () -> !time.getText().toString().equals(before));
        assertEquals(View.VISIBLE, connected.get().findViewById(R.id.icon_connected).getVisibility());
        assertEquals(View.GONE, connected.get().findViewById(R.id.icon_loading).getVisibility());
        // The info icon opens SettingsActivity.
        connected.get().findViewById(R.id.info_icon).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(connected.get()).getNextStartedActivity().getComponent().getClassName());

        connected.get().findViewById(R.id.button_disconnect_layout).performClick();
        host.waitFor("the connected screen to close", () -> connected.get().isFinishing());
        // Once the screen finishes, the service is gone.
        assertNull(host.service());
        // One disconnect must give exactly one release and one logout on the server.
        host.waitFor("the release", () -> this.server.releases.get() == 1);
        host.waitFor("the logout", () -> this.server.logouts.get() == 1);
        // One finished session gives one history entry.
        assertEquals(1, HistoryLogManager.getInstance(login).getLogs().size());
        // An empty dialog text means no error was reported for a disconnect the user asked for.
        assertEquals("", Host.latestDialogText());
    }

    @Test
    public void theNotificationDisconnects() throws Exception {
        connect(false);
        // actions[0] is the Disconnect action checked in the first test; sending its PendingIntent
        // alone must end the session.
        notification().actions[0].actionIntent.send();
        host.waitFor("DISCONNECTED", () -> host.service() == null);
        assertEquals(Status.DISCONNECTED, VpnStatus.getStatus());
        // The notification is cancelled along with the session.
        assertNull(notification());
    }

    @Test
    public void cancellingTheProgressStopsTheConnect() throws Exception {
        // Built only so tearDown has a server to close; the login goes to the socket below
        // instead.
        server = new VpnServer(settings);
        // Port 0 takes a free port; the socket accepts TCP but never answers, so the connect stays
        // on its progress dialog.
        try (ServerSocket silent = new ServerSocket(0)) {
            Host.fillLoginForm(login, "127.0.0.1:" + silent.getLocalPort(), "alice", "secret");
            login.findViewById(R.id.btn_login).performClick();
            host.waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            // cancel() fires the dialog's cancel listener, which has to stop the service.
            ShadowDialog.getLatestDialog().cancel();
            host.waitFor("the service to stop", () -> host.service() == null);
            assertEquals(Status.DISCONNECTED, VpnStatus.getStatus());
            // Cancelling counts as the user's choice, so no error text is shown.
            assertEquals("", Host.latestDialogText());
        }
    }

    @Test
    public void reconnectsAfterADropAndWaitsForTheNetwork() throws Exception {
        connect(true);
        // With auto-reconnect on, a dropped tunnel moves the status to RECONNECTING rather than
        // DISCONNECTED.
        server.dropTunnels();
        host.waitFor("RECONNECTING", () -> VpnStatus.getStatus() == Status.RECONNECTING);
        // liveTunnels() == 1 makes sure a new tunnel is up and the dropped one is not counted.
        host.waitFor("CONNECTED again", () -> VpnStatus.getStatus() == Status.CONNECTED && server.liveTunnels() == 1);

        // The network goes down before the drop, so the app waits for it instead of reconnecting
        // at once.
        setNetwork(false);
        server.dropTunnels();
        host.waitFor("waiting for the network", () -> VpnStatus.getStatus() == Status.DISCONNECTED_AND_WAIT_FOR_SERVER);
        setNetwork(true);
        // The shadow network change notifies nobody; this broadcast does, and it must follow
        // setNetwork(true) so the app sees a working network.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor("CONNECTED once the network is back", () -> VpnStatus.getStatus() == Status.CONNECTED && server.liveTunnels() == 1);

        // a session the server forgot is refused (error 9), and the app logs in again at once
        server.forgetSessions();
        server.dropTunnels();
        // First waits to leave CONNECTED; otherwise the next wait could pass on the old CONNECTED
        // before the drop is noticed.
        host.waitFor("RECONNECTING", () -> VpnStatus.getStatus() != Status.CONNECTED);
        host.waitFor("CONNECTED with a new session", () -> VpnStatus.getStatus() == Status.CONNECTED && server.liveTunnels() == 1);
    }

    @Test
    public void losingTheVpnServiceWhileConnectedStopsWithTheError() throws Exception {
        connect(true);
        // Changed after the first login, so only the login after the drop is refused.
        settings.accounts.get("alice").noVpn = true;
        server.dropTunnels();
        host.waitFor("the service to stop", () -> host.service() == null);
        // The refusal ends in an error dialog and a stopped service instead of another retry.
        assertTrue(Host.latestDialogText().contains(login.getString(R.string.error_no_permission)));
    }

    @Test
    public void aRestartedStickyServiceConnectsWithTheRememberedProfile() throws Exception {
        connect(true);
        host.stop();
        // The restarted service gets no form input and has to connect with the profile that
        // connect(true) saved.
        host.restartSticky();
        host.waitFor("CONNECTED", () -> VpnStatus.getStatus() == Status.CONNECTED && server.liveTunnels() == 1);
    }

    @Test
    public void theLeaseIsRenewed() throws Exception {
        // A four-second lease makes a renewal fall inside the wait.
        settings.leaseSeconds = 4;
        connect(false);
        host.waitFor("a renewal", () -> server.renewals.get() >= 1);
        assertEquals(Status.CONNECTED, VpnStatus.getStatus());
    }

    @Test
    public void anEchoRequestToTheGatewayIsAnswered() throws Exception {
        connect(false);
        byte[] request = {
                0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, (byte) 198, 18, 0, 2, (byte) 198, 18, 0, 1,
                8, 0, (byte) 0xF7, (byte) 0xFE, 0, 1, 0, 0};
        // Append mode keeps the earlier contents, so the reply is expected right after the request
        // in the same file.
        try (FileOutputStream device = new FileOutputStream(ShadowVpnServiceBuilder.interfaceFile, true)) {
            device.write(request);
        }
        // The file then holds the request followed by the reply, at least twice the request's
        // length.
        host.waitFor("the reply", () -> ShadowVpnServiceBuilder.interfaceFile.length() >= 2 * request.length);
        byte[] reply = Arrays.copyOfRange(Files.readAllBytes(ShadowVpnServiceBuilder.interfaceFile.toPath()), request.length, 2 * request.length);
        assertEquals(0, reply[20]);
        assertArrayEquals(new byte[]{(byte) 198, 18, 0, 1}, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(new byte[]{(byte) 198, 18, 0, 2}, Arrays.copyOfRange(reply, 16, 20));
        assertTrue(reply.length == request.length);
    }
}
