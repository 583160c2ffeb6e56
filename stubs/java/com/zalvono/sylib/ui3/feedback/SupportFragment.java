/*
 * Stand-in for the maker's library fragment com.zalvono.sylib.ui3.feedback.SupportFragment (not
 * served by any registry): the support page with the app's name and version and Android's version.
 */
package com.zalvono.sylib.ui3.feedback;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvono.sylib.R;

public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = (TextView) inflater.inflate(R.layout.page_text, container, false);
        String version;
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            version = "";
        }
        text.setText(getString(R.string.support_content, getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()),
                version, Build.VERSION.RELEASE));
        return text;
    }
}
