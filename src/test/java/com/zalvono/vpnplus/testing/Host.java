package com.zalvono.vpnplus.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.activities.ConnectActivity;
import com.zalvono.vpnplus.core.SslVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Does the host's part for the tests: runs the services the app starts (as Android would, one
 * instance at a time, destroyed after stopSelf), binds to them, and runs the main looper.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SslVpnService> service;
    private int startId;

    public SslVpnService service() {
        return service == null ? null : service.get();
    }

    /** Delivers started services and their stop, then runs the main looper for a while. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records binds among the started services; a bind is not a start
            if (Constants.ACTION_SERVICE_BIND.equals(intent.getAction())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(SslVpnService.class, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SslVpnService.class),
                        service.get().onBind(new Intent(Constants.ACTION_SERVICE_BIND)));
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // the host's clock runs with the test's waits, so delayed work comes due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Starts the service as the system restarts a sticky one: with no intent of the app's. */
    public void restartSticky() {
        Intent intent = new Intent(app, SslVpnService.class);
        app.startService(intent);
        pump();
    }

    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops what a test left running. */
    public void stop() {
        if (service != null) {
            service.get().stopVpn();
            waitFor("the service to stop", () -> service == null);
        }
    }

    /** Opens the login screen with VPN consent held and the privacy agreement given. */
    public static ConnectActivity openLoginScreen() {
        ShadowVpnService.setPrepareResult(null);
        ConnectActivity login = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        agree();
        return login;
    }

    /** Gives the privacy agreement in its dialog. */
    public static void agree() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void fillLoginForm(Activity activity, String address, String account, String password) {
        ((EditText) activity.findViewById(R.id.address)).setText(address);
        ((EditText) activity.findViewById(R.id.username)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    /** The title and message of the dialog shown last. */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return "";
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + "|" + (message == null ? "" : message.getText());
    }

    /** The next activity started, skipping the system's own screens (the permission request). */
    public static Intent nextStartedScreen(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                return intent;
            }
        }
        return null;
    }
}
