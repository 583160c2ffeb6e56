/*
 * Stand-in for the maker's library preference com.zalvono.sylib.ui3.feedback.SupportPreference (not
 * served by any registry): an entry that opens the support page in its activity.
 */
package com.zalvono.sylib.ui3.feedback;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class SupportPreference extends Preference {

    public SupportPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SupportPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SupportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        ((Activity) getContext()).getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SupportFragment())
                .addToBackStack(null)
                .commit();
    }
}
