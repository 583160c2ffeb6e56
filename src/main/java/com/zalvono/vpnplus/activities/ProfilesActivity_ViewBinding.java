/*
 * Binds ProfilesActivity's mProfileListView to the RecyclerView with id profile_list and sets it
 * back to null on unbind. The one-argument constructor looks the view up under the activity
 * window's decor view.
 */
package com.zalvono.vpnplus.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.vpnplus.R;

@SuppressWarnings("unchecked")
public class ProfilesActivity_ViewBinding implements Unbinder {
    private ProfilesActivity target;


    @UiThread
    public ProfilesActivity_ViewBinding(ProfilesActivity target) {
        this(target, target.getWindow().getDecorView());
    }


    @UiThread
    public ProfilesActivity_ViewBinding(ProfilesActivity target, View source) {
        this.target = target;

        target.mProfileListView = Utils.findRequiredViewAsType(source, R.id.profile_list, "field 'mProfileListView'", RecyclerView.class);
    }


    @Override
    @CallSuper
    public void unbind() {
        ProfilesActivity target = this.target;
        // A second call to unbind finds target already null and throws here, so each binding can
        // be cleared at most once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProfileListView = null;
    }
}
