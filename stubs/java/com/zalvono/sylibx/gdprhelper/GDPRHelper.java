/*
 * Stand-in for the maker's library class com.zalvono.sylibx.gdprhelper.GDPRHelper (not served by
 * any registry): asks for the privacy agreement with an analytics choice until it is given, keeps
 * it in preferences and reports it to the activity's Callbacks.
 */
package com.zalvono.sylibx.gdprhelper;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class GDPRHelper {

    private static final String PREF_AGREED = "gdpr_helper_agreed";
    static final String TAG_DIALOG = "gdpr_agreement";

    static AppType sAppType;
    static boolean sDefaultUdc;
    private static UdcGetter sGetter;
    private static UdcSetter sSetter;

    public interface Callbacks {
        void onGDPRAgreed(boolean fromDialog, AgreementInfo agreementInfo, Bundle bundle);
    }

    public interface UdcGetter {
        boolean get(Context context);
    }

    public interface UdcSetter {
        boolean set(boolean isAgreeUdc);
    }

    public static void init(Application application, AppType appType, boolean isAgreeUdc, UdcGetter getter, UdcSetter setter) {
        sAppType = appType;
        sDefaultUdc = isAgreeUdc;
        sGetter = getter;
        sSetter = setter;
    }

    /**
     * Shows the agreement dialog until it is given; once given, reports it at once.
     */
    public static void checkAgreement(FragmentActivity activity, FragmentManager fragmentManager, Bundle bundle, boolean showUdcOption) {
        AgreementInfo info = getAgreementInfo(activity);
        if (info.isAgreed()) {
            ((Callbacks) activity).onGDPRAgreed(false, info, bundle);
        } else if (fragmentManager.findFragmentByTag(TAG_DIALOG) == null) {
            GdprAgreementDialogFragment.newInstance(bundle, showUdcOption).show(fragmentManager, TAG_DIALOG);
        }
    }

    public static AgreementInfo getAgreementInfo(Context context) {
        boolean agreed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_AGREED, false);
        return new AgreementInfo(agreed, sGetter != null ? sGetter.get(context) : sDefaultUdc);
    }

    public static void setUdcStatus(Context context, boolean isAgreeUdc) {
        if (sSetter != null) {
            sSetter.set(isAgreeUdc);
        }
    }

    static AgreementInfo agree(Context context, boolean isAgreeUdc) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_AGREED, true).apply();
        return new AgreementInfo(true, isAgreeUdc);
    }
}
