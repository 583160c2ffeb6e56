/*
 * Robolectric tests of the app's other screens. They cover the welcome hand-off, the profile list
 * (form filling, direct connect, multi-select delete), the Info screen and its pages, connection
 * history, the analytics switch and the trusted-certificate list. Data is seeded through the
 * managers, the screens are driven by clicks, and the looper is idled after each click. Two
 * depth-first view searches find views by text or by class, and openPage and page navigate the
 * settings screen.
 */
package com.zalvono.vpnplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.ui3.feedback.SupportFragment;
import com.zalvono.sylib.ui3.help.HelpFragment;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.fragments.AnalyticsSettingFragment;
import com.zalvono.vpnplus.fragments.HistoryLogFragment;
import com.zalvono.vpnplus.model.AppPreferenceManager;
import com.zalvono.vpnplus.model.HistoryLogManager;
import com.zalvono.vpnplus.model.ProfileManager;
import com.zalvono.vpnplus.testing.Host;
import com.zalvono.vpnplus.vos.HistoryLogVo.HistoryLog;
import com.zalvono.vpnplus.vos.ProfileItemVo.ProfileItem;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The same application instance backs every manager the tests seed and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the work posted to the main looper, such as list layout and dialog display, before the
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root that shows the text, as words or as its description. */
    private static View find(View root, String text) {
        // && binds tighter than ||, so the content-description test applies to any view, not just
        // TextViews. This lets a menu item be found by its icon description as well as by its
        // title.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        // Children are searched in order and depth first, so the first match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so find(content, TextView.class) returns the first TextView in
        // preorder.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void welcomeOpensTheLoginScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Start hands off to the login action and closes the welcome screen.
        welcome.findViewById(R.id.btn_start).performClick();
        assertEquals("com.zalvono.vpnplus.CONNECT", shadowOf(welcome).getNextStartedActivity().getAction());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void profilesFillTheFormMaskPasswordsAndDeleteASelection() {
        ProfileManager manager = ProfileManager.getInstance(app);
        // Alice is remembered and newer (timestamp 2); Bob is not remembered and older (timestamp
        // 1). So Alice sits at position 0 and Bob has no stored password.
        ProfileItem alice = new ProfileItem("vpn.example.com", "alice", "secret", true, true);
        alice.setTimeStamp(2);
        ProfileItem bob = new ProfileItem("other.example.com", "bob", "hunter2", false, false);
        bob.setTimeStamp(1);
        manager.addOrUpdateRecord(alice);
        manager.addOrUpdateRecord(bob);

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        idle();
        RecyclerView list = profiles.findViewById(R.id.profile_list);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        // A row with a stored password shows the account followed by a masked suffix; Bob's row
        // shows the account alone.
        assertEquals("alice / ********", ((TextView) first.findViewById(R.id.content)).getText().toString());
        assertEquals("bob", ((TextView) second.findViewById(R.id.content)).getText().toString());

        // a tap fills the login form
        ConnectActivity login = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.agree();
        Host.fillLoginForm(login, "", "", "");
        login.findViewById(R.id.profile_icon).performClick();
        // The login screen starts the profile list for a result. The same intent is later handed
        // back with the list's result so that the login screen fills its form.
        Intent pick = Host.nextStartedScreen(login);
        first.findViewById(R.id.profile_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(profiles).getResultCode());
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(profiles).getResultIntent());
        assertEquals("vpn.example.com", ((TextView) login.findViewById(R.id.address)).getText().toString());
        assertEquals("secret", ((TextView) login.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.auto_reconnect_checkbox)).isChecked());

        // the connect icon connects with the profile at once
        ShadowVpnService.setPrepareResult(null);
        profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        idle();
        ((RecyclerView) profiles.findViewById(R.id.profile_list)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.connect_icon).performClick();
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals("com.zalvono.vpnplus.sslvpn.CONNECT", connect.getAction());
        assertEquals("vpn.example.com", connect.getStringExtra("address"));
        assertEquals("secret", connect.getStringExtra("password"));
        assertTrue(profiles.isFinishing());

        // with no stored password it fills the form instead, where the password is asked for
        profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        idle();
        ((RecyclerView) profiles.findViewById(R.id.profile_list)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.connect_icon).performClick();
        // Bob has no stored password, so no service starts and his address is returned to the
        // login form instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("other.example.com", shadowOf(profiles).getResultIntent().getStringExtra("address"));
        assertTrue(profiles.isFinishing());

        profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        idle();
        list = profiles.findViewById(R.id.profile_list);
        // A long click starts multi-select with Bob's row selected, and the spinner in the decor
        // view shows the count.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.profile_layout).performLongClick();
        idle();
        View decor = profiles.getWindow().getDecorView();
        Spinner spinner = find(decor, Spinner.class);
        assertEquals("1 selected", ((TextView) spinner.getSelectedView()).getText().toString());
        // Of the two rows, option 1 selects both ("2 selected") and option 2 clears the selection
        // ("None selected").
        spinner.setSelection(1);
        idle();
        assertEquals("2 selected", ((TextView) spinner.getSelectedView()).getText().toString());
        spinner.setSelection(2);
        idle();
        assertEquals("None selected", ((TextView) spinner.getSelectedView()).getText().toString());

        // While the selection mode is open, a plain click selects Bob alone, so Delete removes
        // only his profile and leaves Alice as the latest.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.profile_layout).performClick();
        idle();
        find(decor, "Delete").performClick();
        idle();
        assertEquals(1, manager.getAllProfiles().size());
        assertEquals("alice", manager.getLatestProfile().getAccount());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Opens the Info screen, checks its title, and clicks the list row whose preference title
     * equals entry. The click goes through SettingFragment's tree-click handling and puts the page
     * in android.R.id.content.
     */
    private SettingsActivity openPage(String entry) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertEquals(settings.getString(R.string.title_info), settings.getSupportActionBar().getTitle().toString());
        ListView entries = settings.getFragmentManager().findFragmentByTag("setting").getView().findViewById(android.R.id.list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.contentEquals(((android.preference.Preference) entries.getAdapter().getItem(i)).getTitle())) {
                entries.performItemClick(null, i, i);
            }
        }
        idle();
        return settings;
    }

    private static Fragment page(SettingsActivity settings) {
        // Gives the newest fragment in the content area: the opened page, or the list tagged
        // "setting" when no page is open.
        return settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theInfoScreenOpensItsFourPages() {
        assertTrue(page(openPage("Help")) instanceof HelpFragment);
        assertTrue(page(openPage("Connection history")) instanceof HistoryLogFragment);
        assertTrue(page(openPage("Analytics")) instanceof AnalyticsSettingFragment);
        SettingsActivity support = openPage("Support");
        assertTrue(page(support) instanceof SupportFragment);
        // The Support page's view is a TextView whose text includes 1.1.0.
        assertTrue(((TextView) page(support).getView()).getText().toString().contains("1.1.0"));
        // Popping the back stack restores the entry list, which the Info screen adds under the tag
        // "setting".
        support.getFragmentManager().popBackStackImmediate();
        assertEquals("setting", page(support).getTag());
    }

    @Test
    public void historyShowsEntriesAndClears() {
        HistoryLogManager manager = HistoryLogManager.getInstance(app);
        // Both entries start at Date(0). Old ends at 3,900,000 ms, which is 65 minutes and shown
        // as "1 h 5 min"; new ends at 60,000 ms. The entry added last is listed first, so old is
        // at position 1.
        manager.addLog(new HistoryLog("old.example.com", "alice", new Date(0), new Date(3_900_000)));
        manager.addLog(new HistoryLog("new.example.com", "bob", new Date(0), new Date(60_000)));
        SettingsActivity settings = openPage("Connection history");
        View view = page(settings).getView();
        RecyclerView list = view.findViewById(R.id.history_list);
        idle();
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("new.example.com", ((TextView) newest.findViewById(R.id.history_hostname)).getText().toString());
        assertEquals("1 h 5 min", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.history_time)).getText().toString());

        // Clear empties both the list and the stored logs.
        view.findViewById(R.id.history_clear).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(manager.getLogs().isEmpty());
    }

    @Test
    public void theAnalyticsSwitchReachesThePreferenceAndWarnsWhenOff() {
        PreferenceFragment analytics = (PreferenceFragment) page(openPage("Analytics"));
        assertTrue(analytics.findPreference("share_analytics").getTitle().toString().contains("VPN Plus"));
        ListView entries = analytics.getView().findViewById(android.R.id.list);
        // Row 0 is the share switch: the first click turns sharing on, and the second turns it off
        // and shows the warning dialog.
        entries.performItemClick(null, 0, 0);
        idle();
        assertTrue(AppPreferenceManager.isShareAnalytics(app));
        entries.performItemClick(null, 0, 0);
        idle();
        assertFalse(AppPreferenceManager.isShareAnalytics(app));
        assertTrue(Host.latestDialogText().contains(app.getString(R.string.share_analytics_disable_warn)));
    }

    @Test
    public void theCertificateManagerListsAndRemoves() throws Exception {
        CertificateStorageManager storage = CertificateStorageManager.getInstance(app);
        // netty's SelfSignedCertificate creates a throwaway certificate for each host, so the
        // trust store gets two "host:port" entries.
        storage.trust("a.example.com:443", new SelfSignedCertificate("a.example.com").cert());
        storage.trust("b.example.com:443", new SelfSignedCertificate("b.example.com").cert());
        CertificateManageActivity manager = Robolectric.buildActivity(CertificateManageActivity.class).setup().get();
        View content = manager.findViewById(R.id.container);
        // Each entry's text starts with its "host:port" key and a newline. The first TextView
        // found belongs to a.example.com, and the first Remove button removes it.
        TextView first = (TextView) find(content, TextView.class);
        assertTrue(first.getText().toString().startsWith("a.example.com:443\n"));
        find(content, manager.getString(R.string.remove)).performClick();
        assertEquals(1, storage.getTrustedCertificates().size());
        assertTrue(find(content, TextView.class).getText().toString().startsWith("b.example.com:443\n"));
    }
}
