package com.zalvono.vpnplus.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.vpnplus.widget.EdgeToEdgeInsetsHelper;

/**
 * Base of the app's screens: the toolbars of each content view get their top insets.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        EdgeToEdgeInsetsHelper.applyToToolbars(findViewById(android.R.id.content));
    }
}
