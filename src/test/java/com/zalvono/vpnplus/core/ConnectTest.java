package com.zalvono.vpnplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.VpnStatus;
import com.zalvono.vpnplus.VpnStatus.Status;
import com.zalvono.vpnplus.activities.ConnectActivity;
import com.zalvono.vpnplus.activities.ConnectedActivity;
import com.zalvono.vpnplus.model.ProfileManager;
import com.zalvono.vpnplus.testing.Host;
import com.zalvono.vpnplus.testing.ShadowVpnServiceBuilder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import vpnserver.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final Host host = new Host();
    private VpnServer server;
    private ConnectActivity login;

    @Before
    public void setUp() throws Exception {
        VpnServer.Settings settings = new VpnServer.Settings().account("alice:secret");
        server = new VpnServer(settings);
        ShadowVpnService.setPrepareResult(null);
        CertificateStorageManager.getInstance(RuntimeEnvironment.getApplication())
                .trust("127.0.0.1:" + server.getPort(), server.getCertificate());
        login = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.agree();
    }

    @After
    public void tearDown() {
        host.stop();
        server.close();
    }

    private void connect(String account, String password) {
        Host.fillLoginForm(login, "127.0.0.1:" + server.getPort(), account, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void connectsAndShowsTheConnectedScreen() {
        connect("alice", "secret");
        host.waitFor("CONNECTED", () -> VpnStatus.getStatus() == Status.CONNECTED);

        assertEquals(Arrays.asList("198.18.0.2/24"), ShadowVpnServiceBuilder.addresses);
        assertEquals(Arrays.asList("198.18.0.1"), ShadowVpnServiceBuilder.dnsServers);
        assertEquals(Arrays.asList("0.0.0.0/0"), ShadowVpnServiceBuilder.routes);
        assertEquals(1450, ShadowVpnServiceBuilder.mtu);
        assertEquals("alice", ProfileManager.getInstance(login).getLatestProfile().getAccount());

        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Connected", shadowOf(notification).getContentTitle().toString());
        assertEquals("Disconnect", notification.actions[0].title.toString());

        assertEquals(ConnectedActivity.class.getName(), Host.nextStartedScreen(login).getComponent().getClassName());
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        host.pump();
        TextView ip = connected.findViewById(R.id.ip_info).findViewById(R.id.info_value);
        assertEquals("198.18.0.2", ip.getText().toString());
        assertTrue(server.liveTunnels() == 1);
    }
}
