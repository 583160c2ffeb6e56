/*
 * Base activity that installs a Toolbar from its layout as the support action bar and starts
 * action modes on that toolbar, keeping the current mode so it can be closed later.
 */
package com.zalvono.vpnplus.activities;

import android.view.ActionMode;

import androidx.appcompat.widget.Toolbar;

public class ToolbarActivity extends BaseActivity {

    private Toolbar mToolbar;
    private ActionMode mActionMode;

    public void setToolbar(int toolbarId) {
        mToolbar = findViewById(toolbarId);
        setSupportActionBar(mToolbar);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setDisplayHomeAsUpEnabled(boolean show) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(show);
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // setToolbar must have run first, otherwise mToolbar is still null here.
        mActionMode = mToolbar.startActionMode(callback);
        return mActionMode;
    }

    public void onActionModeDestroy() {
        mActionMode = null;
    }

    public boolean closeActionMode() {
        // Returns true only when a mode was open and has now been finished and forgotten; with no
        // open mode nothing happens.
        if (mActionMode != null) {
            mActionMode.finish();
            onActionModeDestroy();
            return true;
        }
        else {
            return false;
        }
    }
}
