/*
 * Binds HistoryLogFragment's mHistoryListView to the RecyclerView with id history_list inside a
 * view the caller supplies, and clears the field on unbind.
 */
package com.zalvono.vpnplus.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.vpnplus.R;

@SuppressWarnings("unchecked")
public class HistoryLogFragment_ViewBinding implements Unbinder {
    private HistoryLogFragment target;


    @UiThread
    public HistoryLogFragment_ViewBinding(HistoryLogFragment target, View source) {
        this.target = target;

        // The lookup throws, naming the field, if source has no history_list view or that view is
        // not a RecyclerView.
        target.mHistoryListView = Utils.findRequiredViewAsType(source, R.id.history_list, "field 'mHistoryListView'", RecyclerView.class);
    }


    @Override
    @CallSuper
    public void unbind() {
        HistoryLogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mHistoryListView = null;
    }
}
