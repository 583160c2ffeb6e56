/*
 * Binds the button_disconnect layout, whose root is a single Button serving as both root and
 * disconnectButton; ActivityConnectedBinding uses it for its included disconnect button.
 */
package com.zalvono.vpnplus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.vpnplus.R;

public final class ButtonDisconnectBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button disconnectButton;

  private ButtonDisconnectBinding(@NonNull Button rootView, @NonNull Button disconnectButton) {
    this.rootView = rootView;
    this.disconnectButton = disconnectButton;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonDisconnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonDisconnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added to parent only when attachToParent is true, in which case parent
    // must be non-null.
    View root = inflater.inflate(R.layout.button_disconnect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonDisconnectBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root is the only missing-view case, reported by this
    // exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Button fails this cast with ClassCastException.
    Button disconnectButton = (Button) rootView;

    return new ButtonDisconnectBinding((Button) rootView, disconnectButton);
  }
}
