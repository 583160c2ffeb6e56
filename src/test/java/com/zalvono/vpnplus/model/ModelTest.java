/*
 * Tests the app's model layer on Robolectric's default SharedPreferences: profile storage with
 * encrypted passwords and migration, the capped history log and the stored date forms it reads,
 * status listeners, and the one-time error handout. The singletons keep their state in a static
 * sInstance field, so forget clears it through reflection to make the next getInstance read back
 * from preferences.
 */
package com.zalvono.vpnplus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.VpnStatus;
import com.zalvono.vpnplus.VpnStatus.Status;
import com.zalvono.vpnplus.exceptions.KickedOutException;
import com.zalvono.vpnplus.vos.HistoryLogVo.HistoryLog;
import com.zalvono.vpnplus.vos.ProfileItemVo.ProfileItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Sets the static sInstance of the given class to null; getInstance then builds a new instance
     * from what was stored.
     */
    private static void forget(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void profilesAreKeptLatestFirstAndUpdatedBySameRecord() throws Exception {
        ProfileManager manager = ProfileManager.getInstance(app);
        ProfileItem first = new ProfileItem("vpn.example.com", "alice", "secret", true, false);
        first.setTimeStamp(1000);
        manager.addOrUpdateRecord(first);
        ProfileItem other = new ProfileItem("vpn.example.com", "bob", "hunter2", false, true);
        other.setTimeStamp(2000);
        manager.addOrUpdateRecord(other);
        assertEquals("bob", manager.getLatestProfile().getAccount());
        // With its fourth argument false, bob's password is not kept and reads back empty.
        assertEquals("", manager.getLatestProfile().getPassword());

        ProfileItem again = new ProfileItem("vpn.example.com", "alice", "changed", true, true);
        again.setTimeStamp(3000);
        // Same address and account as the first record, so it replaces it: the count stays at 2,
        // and the newer password and auto-reconnect flag win.
        manager.addOrUpdateRecord(again);
        assertEquals(2, manager.getAllProfiles().size());
        assertEquals("changed", manager.getLatestProfile().getPassword());
        assertTrue(manager.getLatestProfile().isAutoReconnect());

        String stored = preferences.getString("profiles", "");
        // The stored JSON holds no password in plain text.
        assertFalse(stored.contains("changed") || stored.contains("hunter2"));

        forget(ProfileManager.class);
        ProfileManager reread = ProfileManager.getInstance(app);
        assertEquals("changed", reread.getLatestProfile().getPassword());
        // Matched by address and account; the password given here is null and plays no part.
        reread.removeProfile(new ProfileItem("vpn.example.com", "alice", null, false, false));
        assertEquals("bob", reread.getLatestProfile().getAccount());
        reread.removeProfiles(reread.getAllProfiles());
        // With every profile removed, there is no latest one.
        assertNull(reread.getLatestProfile());
    }

    @Test
    public void migrationEncryptsPasswordsStoredInClear() throws Exception {
        // Version 0 with a plain-text password is the state the migration upgrades.
        preferences.edit().putInt("key_version", 0).putString("profiles",
                "{\"data\":[{\"address\":\"h\",\"account\":\"a\",\"password\":\"plain\",\"isRememberMe\":true,\"timeStamp\":1}]}").commit();
        forget(ProfileManager.class);
        ProfileManager manager = ProfileManager.getInstance(app);
        manager.doMigrateVersion();
        assertEquals("plain", manager.getLatestProfile().getPassword());
        assertFalse(preferences.getString("profiles", "").contains("plain"));
        // After migration the password reads back, is no longer stored in clear, and the version
        // is 1.
        assertEquals(1, preferences.getInt("key_version", 0));
    }

    @Test
    public void historyIsNewestFirstAndCappedAt100() throws Exception {
        HistoryLogManager manager = HistoryLogManager.getInstance(app);
        // 101 entries, each lasting 61.5 seconds.
        for (int i = 0; i < 101; i++) {
            manager.addLog(new HistoryLog("host" + i, "alice", new Date(i * 1000L), new Date(i * 1000L + 61500)));
        }
        List<HistoryLog> logs = manager.getLogs();
        // The 101st add pushes out the oldest: host0 is gone, host100 comes first and host1 last.
        assertEquals(100, logs.size());
        assertEquals("host100", logs.get(0).getHostname());
        assertEquals("host1", logs.get(99).getHostname());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // 61500 ms is logged as seconds=61, so partial seconds are dropped.
            logged |= item.type == Log.INFO && item.msg.contains("connected_time") && item.msg.contains("seconds=61");
        }
        assertTrue(logged);

        manager.clearLogs();
        assertTrue(manager.getLogs().isEmpty());
    }

    @Test
    public void storedDatesOfEveryFormReadBack() throws Exception {
        preferences.edit().putString("historyLogs", "{\"historyLogs\":["
                + "{\"hostname\":\"a\",\"connectedDate\":1000,\"disconnectedDate\":2000},"
                + "{\"hostname\":\"b\",\"connectedDate\":\"Jan 2, 2020 1:02:03 PM\",\"disconnectedDate\":\"Jan 2, 2020 13:04:03\"},"
                + "{\"hostname\":\"c\",\"connectedDate\":\"Jan 2, 2020 1:02:03 PM\"},"
                + "{\"hostname\":\"d\",\"connectedDate\":\"yesterday\",\"disconnectedDate\":2000}]}").commit();
        forget(HistoryLogManager.class);
        List<HistoryLog> logs = HistoryLogManager.getInstance(app).getLogs();
        // Only a and b survive; c and d are dropped.
        assertEquals(2, logs.size());
        assertEquals(1000, logs.get(0).getConnectedDate().getTime());
        // b runs from 1:02:03 PM to 13:04:03 on the same day, so 120000 ms.
        assertEquals(120000, logs.get(1).getDisconnectedDate().getTime() - logs.get(1).getConnectedDate().getTime());
    }

    @Test
    public void theThreeDateFormsAreRead() {
        HistoryLogUpdater updater = HistoryLogUpdater.newInstance();
        Date twelveHour = updater.parseDateString("Mar 4, 2021 5:06:07 PM");
        // The 12-hour and 24-hour forms of the same moment give equal dates.
        assertEquals(twelveHour, updater.parseDateString("Mar 4, 2021 17:06:07"));
        assertNotNull(updater.parseDateString("Mar 4, 2021, 5:06:07 PM"));
        // A numeric day/month form is not one of the three and gives null.
        assertNull(updater.parseDateString("4/3/2021"));
    }

    @Test
    public void everyStatusListenerIsToldWhileOneLeavesAndEachStatusReadsAsItself() {
        List<Status> told = new ArrayList<>();
        VpnStatus.addVpnStatusListener(new VpnStatus.VpnStatusListener() {
            @Override
            public void onStatusChanged(Status status) {
                if (status == Status.CONNECTING) {
                    // The listener removes itself while it is being notified; the listeners after
                    // it must still be called.
                    VpnStatus.removeVpnStatusListener(this);
                }
            }
        });
        VpnStatus.addVpnStatusListener(status -> { });
        VpnStatus.addVpnStatusListener(told::add);
        VpnStatus.setStatus(Status.CONNECTING);
        // told sees DISCONNECTED, the status before the change, and then CONNECTING; this relies
        // on the shared status being DISCONNECTED when the test starts.
        assertEquals(Arrays.asList(Status.DISCONNECTED, Status.CONNECTING), told);
        assertEquals(app.getString(R.string.status_connected), Status.CONNECTED.toDisplayString(app));
    }

    @Test
    public void anErrorIsHandedOutOnce() {
        ErrorManager manager = ErrorManager.getInstance(app);
        KickedOutException error = new KickedOutException("kicked");
        manager.setError(error);
        assertSame(error, manager.getError());
        // The first getError hands the error out and clears it, so the second returns null.
        assertNull(manager.getError());
    }
}
