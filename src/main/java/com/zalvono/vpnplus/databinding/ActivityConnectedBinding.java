/*
 * Binds the activity_connected layout to typed fields: a LinearLayout root, plain views for
 * status, time, toolbar, top area and icons, and nested bindings for three included info rows and
 * the disconnect button. inflate builds the view tree and delegates to bind, which looks up every
 * required child by ID and either returns a complete binding or throws. Each field is final and
 * set once in the private constructor.
 */
package com.zalvono.vpnplus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.vpnplus.R;

public final class ActivityConnectedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Binding for the row under ID account_info; ipInfo and serverInfo use the same binding type for
   * their own rows.
   */
  @NonNull
  public final ConnectionInfoListItemBinding accountInfo;

  /**
   * Nested binding whose root is the included view under ID button_disconnect_layout.
   */
  @NonNull
  public final ButtonDisconnectBinding buttonDisconnectLayout;

  @NonNull
  public final TextView connectedTime;

  @NonNull
  public final RelativeLayout connectedToolbar;

  @NonNull
  public final LinearLayout connectedTopArea;

  @NonNull
  public final ImageView iconConnected;

  @NonNull
  public final ImageView iconConnectionUnavailable;

  @NonNull
  public final ProgressBar iconLoading;

  @NonNull
  public final ImageView infoIcon;

  @NonNull
  public final ConnectionInfoListItemBinding ipInfo;

  @NonNull
  public final ConnectionInfoListItemBinding serverInfo;

  @NonNull
  public final TextView status;

  private ActivityConnectedBinding(@NonNull LinearLayout rootView,
      @NonNull ConnectionInfoListItemBinding accountInfo,
      @NonNull ButtonDisconnectBinding buttonDisconnectLayout, @NonNull TextView connectedTime,
      @NonNull RelativeLayout connectedToolbar, @NonNull LinearLayout connectedTopArea,
      @NonNull ImageView iconConnected, @NonNull ImageView iconConnectionUnavailable,
      @NonNull ProgressBar iconLoading, @NonNull ImageView infoIcon,
      @NonNull ConnectionInfoListItemBinding ipInfo,
      @NonNull ConnectionInfoListItemBinding serverInfo, @NonNull TextView status) {
    this.rootView = rootView;
    this.accountInfo = accountInfo;
    this.buttonDisconnectLayout = buttonDisconnectLayout;
    this.connectedTime = connectedTime;
    this.connectedToolbar = connectedToolbar;
    this.connectedTopArea = connectedTopArea;
    this.iconConnected = iconConnected;
    this.iconConnectionUnavailable = iconConnectionUnavailable;
    this.iconLoading = iconLoading;
    this.infoIcon = infoIcon;
    this.ipInfo = ipInfo;
    this.serverInfo = serverInfo;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only provides layout parameters; the explicit addView needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_connected, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConnectedBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so after a break it names the view that was missing.
    int id;
    // Any null lookup breaks out to the error path, skipping the constructor; lookups run in fixed
    // order, so with several views missing only the first, account_info before
    // button_disconnect_layout and so on, is reported.
    missingId: {
      id = R.id.account_info;
      View accountInfo = ViewBindings.findChildViewById(rootView, id);
      if (accountInfo == null) {
        break missingId;
      }
      // An included layout is found as a plain View, then handed to its own binding class's bind.
      ConnectionInfoListItemBinding binding_accountInfo = ConnectionInfoListItemBinding.bind(accountInfo);

      id = R.id.button_disconnect_layout;
      View buttonDisconnectLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnectLayout == null) {
        break missingId;
      }
      // ButtonDisconnectBinding.bind casts this view to Button, so the included root must be a
      // Button.
      ButtonDisconnectBinding binding_buttonDisconnectLayout = ButtonDisconnectBinding.bind(buttonDisconnectLayout);

      id = R.id.connected_time;
      // The generic lookup takes its type from the assignment, so a different view class under
      // this ID fails with ClassCastException.
      TextView connectedTime = ViewBindings.findChildViewById(rootView, id);
      if (connectedTime == null) {
        break missingId;
      }

      id = R.id.connected_toolbar;
      RelativeLayout connectedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (connectedToolbar == null) {
        break missingId;
      }

      id = R.id.connected_top_area;
      LinearLayout connectedTopArea = ViewBindings.findChildViewById(rootView, id);
      if (connectedTopArea == null) {
        break missingId;
      }

      id = R.id.icon_connected;
      ImageView iconConnected = ViewBindings.findChildViewById(rootView, id);
      if (iconConnected == null) {
        break missingId;
      }

      id = R.id.icon_connection_unavailable;
      ImageView iconConnectionUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (iconConnectionUnavailable == null) {
        break missingId;
      }

      id = R.id.icon_loading;
      ProgressBar iconLoading = ViewBindings.findChildViewById(rootView, id);
      if (iconLoading == null) {
        break missingId;
      }

      id = R.id.info_icon;
      ImageView infoIcon = ViewBindings.findChildViewById(rootView, id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.ip_info;
      View ipInfo = ViewBindings.findChildViewById(rootView, id);
      if (ipInfo == null) {
        break missingId;
      }
      ConnectionInfoListItemBinding binding_ipInfo = ConnectionInfoListItemBinding.bind(ipInfo);

      id = R.id.server_info;
      View serverInfo = ViewBindings.findChildViewById(rootView, id);
      if (serverInfo == null) {
        break missingId;
      }
      ConnectionInfoListItemBinding binding_serverInfo = ConnectionInfoListItemBinding.bind(serverInfo);

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the root is cast to LinearLayout here.
      return new ActivityConnectedBinding((LinearLayout) rootView, binding_accountInfo,
          binding_buttonDisconnectLayout, connectedTime, connectedToolbar, connectedTopArea,
          iconConnected, iconConnectionUnavailable, iconLoading, infoIcon, binding_ipInfo,
          binding_serverInfo, status);
    }
    // Turns the numeric ID into its full resource name, so a missing status view is reported by
    // the name of R.id.status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
