/*
 * Binds the activity_welcome layout: the LinearLayout root, which doubles as the activityWelcome
 * field, and the TextView under ID btn_start.
 */
package com.zalvono.vpnplus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvono.vpnplus.R;

public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout activityWelcome;

  @NonNull
  public final TextView btnStart;

  private ActivityWelcomeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout activityWelcome, @NonNull TextView btnStart) {
    this.rootView = rootView;
    this.activityWelcome = activityWelcome;
    this.btnStart = btnStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only; a true attachToParent then calls addView, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is the view for activityWelcome, so this is only a cast with no lookup; rootView
      // and activityWelcome end up the same object.
      LinearLayout activityWelcome = (LinearLayout) rootView;

      // btn_start is the only lookup, so it is the only ID the error path below can report.
      id = R.id.btn_start;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      return new ActivityWelcomeBinding((LinearLayout) rootView, activityWelcome, btnStart);
    }
    // Converts the stored ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
