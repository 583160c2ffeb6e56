/*
 * Shows the preference entries from R.xml.setting and turns a click on the entry keyed help,
 * history or analytics into a page. That page replaces the activity's content view and is put on
 * the back stack, so Back returns to the list. Clicks on entries with any other key go to the
 * default PreferenceFragment handling.
 */
package com.zalvono.vpnplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.zalvono.sylib.ui3.help.HelpFragment;
import com.zalvono.vpnplus.R;

/**
 * The Info screen's entries: Help, Connection history, Analytics and Support, each opening its page
 * within the settings screen.
 */
public class SettingFragment extends PreferenceFragment {

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Fragment page;
        // String.valueOf turns a preference with no key into the text "null", because a switch on
        // a null String would throw NullPointerException; such an entry then reaches the default
        // branch.
        switch (String.valueOf(preference.getKey())) {
            case "help":
                page = new HelpFragment();
                break;
            case "history":
                page = new HistoryLogFragment();
                break;
            case "analytics":
                page = AnalyticsSettingFragment.newInstance();
                break;
            default:
                return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        // The page takes the whole android.R.id.content area. Adding the change to the back stack
        // is what lets popping it bring back the entry list that was there before.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, page)
                .addToBackStack(null)
                .commit();
        // Returning true marks the click as handled, so the superclass does not also act on it.
        return true;
    }
}
