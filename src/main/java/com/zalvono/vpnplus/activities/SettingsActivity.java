/*
 * Hosts the settings screen: onCreate places a SettingFragment into the content area under a fixed
 * tag, and onPostCreate then finds that fragment's view and puts a toolbar at its top to act as
 * the support action bar. The tag constant ties the two steps together, since getTarget looks the
 * fragment up by it. isValidFragment limits, by class name, which other fragments the activity
 * accepts.
 */
package com.zalvono.vpnplus.activities;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalvono.sylib.ui3.feedback.SupportFragment;
import com.zalvono.sylib.ui3.help.HelpFragment;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.fragments.AnalyticsSettingFragment;
import com.zalvono.vpnplus.fragments.HistoryLogFragment;
import com.zalvono.vpnplus.fragments.SettingFragment;

/**
 * {@linkplain SettingsActivity} allows users to navigate to
 * view app level information.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    private static final String TAG_FRAGMENT_SETTING = "setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only devices whose large_screen resource is false are locked to portrait; large screens
        // keep the default orientation behaviour.
        if (!getResources().getBoolean(R.bool.large_screen)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        SettingFragment settingFragment = SettingFragment.newInstance();
        // replace rather than add, so the content area holds only this fragment; the tag must
        // match the lookup done in getTarget.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingFragment, TAG_FRAGMENT_SETTING)
                .commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is set up here, after onCreate, so that getTarget can reach the view built
        // for the fragment committed there.
        setupActionBar();
    }

    private void setupActionBar() {
        View target = getTarget();
        // When the target is null or not a LinearLayout, no toolbar is inserted, and only an
        // already existing support action bar, if any, is configured below.
        if (target instanceof LinearLayout) {
            LinearLayout root = (LinearLayout) target;
            // Inflate with the root as parent so the toolbar keeps the layout params of its layout file.
            Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
            setSupportActionBar(toolbar);
            // Add toolbar to the top of view (index=0).
            root.addView(toolbar, 0);
            // The navigation icon closes this activity instead of navigating to a parent screen.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity.this.finish();
                }
            });
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_info);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Case-insensitive whitelist of fully qualified class names; any other name, null
        // included, yields false.
        return HistoryLogFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                HelpFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                AnalyticsSettingFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                SupportFragment.class.getName().equalsIgnoreCase(fragmentName);
    }

    /**
     * The VIEW that need to add tool bar.
     */
    private View getTarget() {
        // Prefers the root view of the tagged settings fragment, which is still null if that view
        // has not been created; without the fragment it falls back to the first child of the
        // content frame.
        Fragment mainFragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_SETTING);
        if (mainFragment != null) {
            return mainFragment.getView();
        } else {
            return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        }
    }
}
