/*
 * Stand-in for the maker's library fragment com.zalvono.sylib.ui3.help.HelpFragment (not served by
 * any registry): the help page.
 */
package com.zalvono.sylib.ui3.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvono.sylib.R;

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = (TextView) inflater.inflate(R.layout.page_text, container, false);
        text.setText(R.string.help_content);
        return text;
    }
}
