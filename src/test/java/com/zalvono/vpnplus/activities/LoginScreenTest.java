/*
 * Robolectric tests of ConnectActivity as the login screen. They cover the agreement dialog and
 * the analytics choice it records, validation of the form one field at a time, the notification
 * permission request, and the screens its buttons open. They also run the address check on its own
 * against a set of accepted and rejected forms. State such as stored profiles and agreement info
 * is written through the app's own managers before or during a launch, and the assertions read it
 * back through the same managers.
 */
package com.zalvono.vpnplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.model.AppPreferenceManager;
import com.zalvono.vpnplus.model.ProfileManager;
import com.zalvono.vpnplus.testing.Host;
import com.zalvono.vpnplus.vos.ProfileItemVo.ProfileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void theAgreementIsAskedUntilGivenAndItsAnalyticsChoiceApplied() {
        // Idling the main looper runs whatever setup posted to it, so that the agreement dialog
        // exists before it is read.
        ConnectActivity first = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // Until the dialog is accepted, the agreement is not recorded and analytics sharing is
        // off.
        assertFalse(GDPRHelper.getAgreementInfo(first).isAgreed());
        assertFalse(AppPreferenceManager.isShareAnalytics(first));

        // The analytics checkbox is the first child of the dialog's custom view frame.
        CheckBox analytics = (CheckBox) ((FrameLayout) agreement.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        analytics.setChecked(true);
        agreement.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GDPRHelper.getAgreementInfo(first).isAgreed());
        assertTrue(AppPreferenceManager.isShareAnalytics(first));

        // A second launch checks that the agreement, once given, is not asked again.
        Robolectric.buildActivity(ConnectActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // This passes when the latest dialog is still the first agreement, or when a newer dialog
        // is not showing.
        assertFalse(ShadowDialog.getLatestDialog() != agreement && ShadowDialog.getLatestDialog().isShowing());
        // The analytics choice made in the dialog survives the relaunch.
        assertTrue(AppPreferenceManager.isShareAnalytics(first));
    }

    @Test
    public void theFormIsCheckedFieldByField() {
        // The profile is saved with remember-me on, so its password is stored; the form is then
        // expected to open prefilled from it.
        ProfileManager.getInstance(RuntimeEnvironment.getApplication())
                .addOrUpdateRecord(new ProfileItem("vpn.example.com", "alice", "secret", true, true));
        ConnectActivity login = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.agree();
        EditText address = login.findViewById(R.id.address);
        EditText account = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        assertEquals("vpn.example.com", address.getText().toString());
        assertEquals("secret", password.getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.auto_reconnect_checkbox)).isChecked());

        Host.fillLoginForm(login, "", "alice", "secret");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.empty_address), address.getError().toString());

        // The double dot leaves an empty label, which the domain-or-IP check rejects.
        Host.fillLoginForm(login, "vpn..example.com", "alice", "secret");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.error_domain_name_ip), address.getError().toString());

        Host.fillLoginForm(login, "vpn.example.com", "", "secret");
        login.findViewById(R.id.btn_login).performClick();
        // Each click validates again and clears errors from earlier tries, so a now-valid address
        // has no error.
        assertNull(address.getError());
        // An empty account and an empty password share one message but show it on different
        // fields.
        assertEquals(login.getString(R.string.empty_account_password), account.getError().toString());

        Host.fillLoginForm(login, "vpn.example.com", "alice", "");
        login.findViewById(R.id.btn_login).performClick();
        assertNull(account.getError());
        assertEquals(login.getString(R.string.empty_account_password), password.getError().toString());
    }

    @Test
    public void theLoginScreenAsksForNotificationsAndOpensItsScreens() {
        ConnectActivity login = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.agree();
        // The notification permission is the first one requested once the agreement is given.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        login.findViewById(R.id.login_help).performClick();
        // The help button opens SettingsActivity, and the setting button opens
        // CertificateManageActivity.
        assertEquals(SettingsActivity.class.getName(), Host.nextStartedScreen(login).getComponent().getClassName());
        login.findViewById(R.id.login_setting).performClick();
        assertEquals(CertificateManageActivity.class.getName(), Host.nextStartedScreen(login).getComponent().getClassName());
        login.findViewById(R.id.profile_icon).performClick();
        assertEquals(ProfilesActivity.class.getName(), Host.nextStartedScreen(login).getComponent().getClassName());
    }

    @Test
    public void addressForms() {
        // A bare host, an https URL with port and path, IPv4 with a port and a bracketed IPv6
        // address with a port are all accepted. Port 70000 is above 65535, octet 300 is above 255,
        // the ftp scheme is not allowed and the space is not a host character, so those four are
        // rejected.
        assertTrue(ConnectActivity.Companion.isAddressValid("vpn.example.com"));
        assertTrue(ConnectActivity.Companion.isAddressValid("https://vpn.example.com:8443/portal"));
        assertTrue(ConnectActivity.Companion.isAddressValid("192.168.1.10:443"));
        assertTrue(ConnectActivity.Companion.isAddressValid("[2001:db8::1]:8443"));
        assertFalse(ConnectActivity.Companion.isAddressValid("vpn.example.com:70000"));
        assertFalse(ConnectActivity.Companion.isAddressValid("300.1.1.1"));
        assertFalse(ConnectActivity.Companion.isAddressValid("ftp://vpn.example.com"));
        assertFalse(ConnectActivity.Companion.isAddressValid("vpn example"));
    }
}
