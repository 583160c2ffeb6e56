/*
 * Binds the connect_input_field layout: a LinearLayout root with EditTexts for address, username
 * and password, CheckBoxes for remember-me and auto-reconnect, and a profile ImageView. inflate
 * builds the view tree and hands it to bind, which resolves each child by ID and either returns a
 * binding with every field set or throws.
 */
package com.zalvono.vpnplus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.vpnplus.R;

public final class ConnectInputFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText address;

  @NonNull
  public final CheckBox autoReconnectCheckbox;

  @NonNull
  public final EditText password;

  @NonNull
  public final ImageView profileIcon;

  @NonNull
  public final CheckBox rememberMeCheckbox;

  @NonNull
  public final EditText username;

  private ConnectInputFieldBinding(@NonNull LinearLayout rootView, @NonNull EditText address,
      @NonNull CheckBox autoReconnectCheckbox, @NonNull EditText password,
      @NonNull ImageView profileIcon, @NonNull CheckBox rememberMeCheckbox,
      @NonNull EditText username) {
    this.rootView = rootView;
    this.address = address;
    this.autoReconnectCheckbox = autoReconnectCheckbox;
    this.password = password;
    this.profileIcon = profileIcon;
    this.rememberMeCheckbox = rememberMeCheckbox;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectInputFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectInputFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent gives layout parameters only; when attachToParent is true the view is added
    // afterwards and parent must not be null.
    View root = inflater.inflate(R.layout.connect_input_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectInputFieldBinding bind(@NonNull View rootView) {
    // Tracks the ID under lookup so the error path can name the one that failed.
    int id;
    // Lookups run as address, auto_reconnect_checkbox, password, profile_icon,
    // remember_me_checkbox, username; the first null breaks out, so with password and username
    // both missing only password is reported.
    missingId: {
      id = R.id.address;
      // The generic lookup takes its type from the assignment, so another view class under this ID
      // fails with ClassCastException rather than returning null.
      EditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.auto_reconnect_checkbox;
      CheckBox autoReconnectCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (autoReconnectCheckbox == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.profile_icon;
      ImageView profileIcon = ViewBindings.findChildViewById(rootView, id);
      if (profileIcon == null) {
        break missingId;
      }

      id = R.id.remember_me_checkbox;
      CheckBox rememberMeCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (rememberMeCheckbox == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Reached only after all six lookups found their views; the root is cast to LinearLayout.
      return new ConnectInputFieldBinding((LinearLayout) rootView, address, autoReconnectCheckbox,
          password, profileIcon, rememberMeCheckbox, username);
    }
    // For example, a missing username view gives a message ending in the full resource name of
    // R.id.username.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
