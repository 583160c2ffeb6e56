/*
 * Wires the connect screen's views into a ConnectActivity. The constructor finds five inputs by id
 * and assigns them to the activity's fields: the address, username and password text fields and
 * two checkboxes. It then attaches click listeners to four views that call connect,
 * showProfilesActivity, shoeHelpActivity and showSettingActivity. Those four views are kept in
 * fields so unbind can detach them. unbind may run only once, and it leaves the activity's bound
 * fields null.
 */
package com.zalvono.vpnplus.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.vpnplus.R;

public class ConnectActivity_ViewBinding implements Unbinder {
  private ConnectActivity target;

  private View view7f070061;

  private View view7f070066;

  private View view7f07006b;

  private View view7f07006a;

  @UiThread
  public ConnectActivity_ViewBinding(ConnectActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectActivity_ViewBinding(final ConnectActivity target, View source) {
    this.target = target;

    View view;
    // A lookup throws if the id is absent or the view is not of the given class, and the quoted
    // text names the member in that error.
    target.mAddressEditText = Utils.findRequiredViewAsType(source, R.id.address, "field 'mAddressEditText'", EditText.class);
    target.mUsernameEditText = Utils.findRequiredViewAsType(source, R.id.username, "field 'mUsernameEditText'", EditText.class);
    target.mPasswordEditText = Utils.findRequiredViewAsType(source, R.id.password, "field 'mPasswordEditText'", EditText.class);
    target.mRememberMeCheckBox = Utils.findRequiredViewAsType(source, R.id.remember_me_checkbox, "field 'mRememberMeCheckBox'", CheckBox.class);
    target.mAutoReconnectCheckBox = Utils.findRequiredViewAsType(source, R.id.auto_reconnect_checkbox, "field 'mAutoReconnectCheckBox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'connect'");
    view7f070061 = view;
    // The debouncing listener drops a repeat tap that arrives right after the first, so a double
    // tap does not call connect twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.connect();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_icon, "method 'showProfilesActivity'");
    view7f07006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showProfilesActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_help, "method 'shoeHelpActivity'");
    view7f07006a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shoeHelpActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_setting, "method 'showSettingActivity'");
    view7f070066 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSettingActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectActivity target = this.target;
    // A second unbind fails here instead of re-clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAddressEditText = null;
    target.mUsernameEditText = null;
    target.mPasswordEditText = null;
    target.mRememberMeCheckBox = null;
    target.mAutoReconnectCheckBox = null;

    // Detaching each listener drops the anonymous listener's hold on the activity through target.
    view7f070061.setOnClickListener(null);
    view7f070061 = null;
    view7f07006b.setOnClickListener(null);
    view7f07006b = null;
    view7f07006a.setOnClickListener(null);
    view7f07006a = null;
    view7f070066.setOnClickListener(null);
    view7f070066 = null;
  }
}
