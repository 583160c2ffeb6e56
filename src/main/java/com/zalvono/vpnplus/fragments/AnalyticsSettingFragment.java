/*
 * Builds the analytics-sharing settings screen from XML and wires two preferences in the static
 * setupAnalyticsInfo, which any PreferenceFragment holding the same keys can call. The share
 * switch sends its choice to AppPreferenceManager, GDPRHelper and both Firebase collection
 * switches, and warns when it is turned off. The description preference shows text with the
 * privacy statement styled as a link and opens the statement URL when tapped. Setup needs the
 * preferences already added and an attached activity, hence the call from onActivityCreated.
 */
package com.zalvono.vpnplus.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.core.FirebaseAnalyticsUtil;
import com.zalvono.vpnplus.model.AppPreferenceManager;

public class AnalyticsSettingFragment extends PreferenceFragment {

    public static AnalyticsSettingFragment newInstance() {
        AnalyticsSettingFragment fragment = new AnalyticsSettingFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.setting_analytics);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAnalyticsInfo(this);
    }

    /**
     * Both "share_analytics" and "share_analytics_desc" must exist in the fragment's preferences;
     * context is the host activity, kept for the listener and the dialog.
     */
    public static void setupAnalyticsInfo(final PreferenceFragment fragment ) {
        if( fragment == null )
            return;

        final Context context = fragment.getActivity();

        // preference for sending anonymous data
        Preference sendAnalytics = fragment.findPreference("share_analytics");
        // The "{0}" placeholder in the title is replaced by the app name.
        String title = fragment.getString(R.string.share_analytics_switch).replace("{0}", fragment.getString(R.string.app_name));
        sendAnalytics.setTitle(title);
        sendAnalytics
                .setOnPreferenceChangeListener((preference, newValue) -> {
                    // Returning false rejects the change, so the switch keeps its old value.
                    if (!(newValue instanceof Boolean)) return false;
                    boolean enable = (Boolean) newValue;
                    if( enable ) {
                        // if enabled, delete unsent reports
                        FirebaseAnalyticsUtil.deleteUnsentReports();
                    }
                    // Same "share_analytics" key as the switch itself, so reads through
                    // AppPreferenceManager match the switch.
                    AppPreferenceManager.setShareAnalytics(context, enable);

                    GDPRHelper.setUdcStatus(context, enable);

                    FirebaseAnalyticsUtil.setAnalyticsCollectionEnabled(enable);
                    FirebaseAnalyticsUtil.setCrashlyticsEnabled(enable);
                    if (!enable) {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.share_analytics_disable_warn)
                                .setPositiveButton(R.string.str_ok, null)
                                .setCancelable(false)
                                .show();
                    }
                    return true;
                });

        // Privacy Statement link
        Preference sharePrivacy = fragment.findPreference("share_analytics_desc");
        String privacyStatement = fragment.getString(R.string.share_analytics_privacy_statement);
        String descString = fragment.getString(R.string.share_analytics_desc).replace("{0}", privacyStatement);
        // Offsets of the statement inside the final text; e.g. "See {0}." with "Privacy" gives
        // "See Privacy.", start 4, end 11. The description must include the statement, or startIdx
        // is -1.
        final int startIdx = descString.indexOf(privacyStatement);
        final int endIdx = startIdx + privacyStatement.length();
        SpannableStringBuilder descStringBuilder = new SpannableStringBuilder(descString);
        // The empty ClickableSpan only gives the text link styling; the tap itself is handled by
        // the preference click listener below.
        descStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) { /* do nothing */ }
        }, startIdx, endIdx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sharePrivacy.setSummary(descStringBuilder);
        sharePrivacy.setOnPreferenceClickListener(preference -> {
            Uri uri = Uri.parse(Constants.PRIVACY_STATEMENT_LINK);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            fragment.startActivity(intent);
            return true;
        });
    }
}
