/*
 * Gives typed access to the activity_connect layout, whose root view is itself the LoginView, so
 * the root and loginView are the same object.
 */
package com.zalvono.vpnplus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvono.sylib.uiguideline.widget.LoginView;
import com.zalvono.vpnplus.R;

public final class ActivityConnectBinding implements ViewBinding {
  @NonNull
  private final LoginView rootView;

  @NonNull
  public final LoginView loginView;

  private ActivityConnectBinding(@NonNull LoginView rootView, @NonNull LoginView loginView) {
    this.rootView = rootView;
    this.loginView = loginView;
  }

  @Override
  @NonNull
  public LoginView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only supplies layout parameters; when attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConnectBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is needed; a root of another type makes this cast throw ClassCastException.
    LoginView loginView = (LoginView) rootView;

    return new ActivityConnectBinding((LoginView) rootView, loginView);
  }
}
