/*
 * Part of the stand-in for the maker's GDPR helper library: the agreement dialog, with the app's
 * name, the terms and the analytics choice.
 */
package com.zalvono.sylibx.gdprhelper;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class GdprAgreementDialogFragment extends DialogFragment {

    private static final String ARG_BUNDLE = "bundle";
    private static final String ARG_SHOW_UDC = "show_udc";

    static GdprAgreementDialogFragment newInstance(Bundle bundle, boolean showUdcOption) {
        GdprAgreementDialogFragment fragment = new GdprAgreementDialogFragment();
        Bundle args = new Bundle();
        args.putBundle(ARG_BUNDLE, bundle);
        args.putBoolean(ARG_SHOW_UDC, showUdcOption);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String appName = getString(GDPRHelper.sAppType.appNameRes);
        CheckBox udc = new CheckBox(requireContext());
        udc.setText(com.zalvono.sylib.R.string.gdpr_analytics);
        udc.setChecked(GDPRHelper.sDefaultUdc);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(getString(com.zalvono.sylib.R.string.gdpr_title, appName))
                .setMessage(getString(com.zalvono.sylib.R.string.gdpr_terms, appName))
                .setPositiveButton(com.zalvono.sylib.R.string.gdpr_agree, (dialog, which) -> {
                    AgreementInfo info = GDPRHelper.agree(requireContext(), udc.isChecked());
                    ((GDPRHelper.Callbacks) requireActivity()).onGDPRAgreed(true, info, requireArguments().getBundle(ARG_BUNDLE));
                });
        if (requireArguments().getBoolean(ARG_SHOW_UDC)) {
            builder.setView(udc);
        }
        return builder.create();
    }
}
