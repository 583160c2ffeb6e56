/*
 * Connects the connected-status screen's views to a ConnectedActivity. The constructor finds two
 * TextViews and six plain views by id and writes them into the activity's fields: the server,
 * account and IP panels and three status icons. It then gives two views click listeners, which
 * call disconnect and showSettingActivity. unbind undoes this by nulling those fields and
 * detaching both listeners, and it throws if run twice.
 */
package com.zalvono.vpnplus.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.vpnplus.R;

public class ConnectedActivity_ViewBinding implements Unbinder {
  private ConnectedActivity target;

  private View view7f070059;

  private View view7f070069;

  @UiThread
  public ConnectedActivity_ViewBinding(ConnectedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectedActivity_ViewBinding(final ConnectedActivity target, View source) {
    this.target = target;

    View view;
    target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatusTextView'", TextView.class);
    target.mConnectedTimeTextView = Utils.findRequiredViewAsType(source, R.id.connected_time, "field 'mConnectedTimeTextView'", TextView.class);
    // These panels and icons are bound as plain View with no cast check, so the layout only has to
    // contain the id.
    target.mServerInfoView = Utils.findRequiredView(source, R.id.server_info, "field 'mServerInfoView'");
    target.mAccountInfoView = Utils.findRequiredView(source, R.id.account_info, "field 'mAccountInfoView'");
    target.mIpInfoView = Utils.findRequiredView(source, R.id.ip_info, "field 'mIpInfoView'");
    target.mIconConnected = Utils.findRequiredView(source, R.id.icon_connected, "field 'mIconConnected'");
    // The field mIconWaiting is bound to the id icon_loading; the two names differ.
    target.mIconWaiting = Utils.findRequiredView(source, R.id.icon_loading, "field 'mIconWaiting'");
    target.mIconUnavailable = Utils.findRequiredView(source, R.id.icon_connection_unavailable, "field 'mIconUnavailable'");
    view = Utils.findRequiredView(source, R.id.disconnect_button, "method 'disconnect'");
    view7f070059 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.disconnect();
      }
    });
    // The info_icon view opens settings, and its stored reference is cleared in unbind together
    // with the disconnect button.
    view = Utils.findRequiredView(source, R.id.info_icon, "method 'showSettingActivity'");
    view7f070069 = view;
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
    ConnectedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields are cleared, so any later unbind call fails the check
    // above.
    this.target = null;

    target.mStatusTextView = null;
    target.mConnectedTimeTextView = null;
    target.mServerInfoView = null;
    target.mAccountInfoView = null;
    target.mIpInfoView = null;
    target.mIconConnected = null;
    target.mIconWaiting = null;
    target.mIconUnavailable = null;

    view7f070059.setOnClickListener(null);
    view7f070059 = null;
    view7f070069.setOnClickListener(null);
    view7f070069 = null;
  }
}
