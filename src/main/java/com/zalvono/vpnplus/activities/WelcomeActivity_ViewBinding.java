/*
 * Binds the welcome screen's start button to WelcomeActivity so that a debounced click calls
 * showConnectActivity; unbind detaches that listener and clears the stored button.
 */
package com.zalvono.vpnplus.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.vpnplus.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  private View view7f070042;

  @UiThread
  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // This is the only view bound here, and no activity fields are assigned, so unbind only has
    // the listener to clear.
    view = Utils.findRequiredView(source, R.id.btn_start, "method 'showConnectActivity'");
    view7f070042 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showConnectActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Checks the field directly rather than a local copy; a repeat call still throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f070042.setOnClickListener(null);
    view7f070042 = null;
  }
}
