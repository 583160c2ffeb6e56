/*
 * Adds a support preference whose title is always the support document string. Each of the four
 * constructors calls the matching superclass constructor and then init. Because init runs after
 * the superclass constructor, its title replaces any title set during superclass construction.
 */
package com.zalvono.vpnplus.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.zalvono.sylib.ui3.feedback.SupportPreference;
import com.zalvono.vpnplus.R;

public class VPNPlusSupportPreference extends SupportPreference {

    public VPNPlusSupportPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public VPNPlusSupportPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VPNPlusSupportPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VPNPlusSupportPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        setTitle(R.string.doc_support);
    }
}
