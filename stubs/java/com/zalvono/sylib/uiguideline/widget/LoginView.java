/*
 * Stand-in for the maker's library view com.zalvono.sylib.uiguideline.widget.LoginView (not served
 * by any registry): the login screen's frame. The views declared inside it in a layout end up in
 * its input form container, above the login button and the tools panel (help and setting).
 */
package com.zalvono.sylib.uiguideline.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvono.sylib.R;

public class LoginView extends LinearLayout {

    public final LinearLayout inputFormContainer;
    public final Button login;
    public final Button help;
    public final Button setting;

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.login_view, this, true);
        inputFormContainer = findViewById(R.id.login_input_form);
        login = findViewById(R.id.btn_login);
        help = findViewById(R.id.login_help);
        setting = findViewById(R.id.login_setting);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (inputFormContainer == null) {
            super.addView(child, index, params);
        } else {
            inputFormContainer.addView(child, params);
        }
    }
}
