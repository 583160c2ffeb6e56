/*
 * Welcome screen whose one button opens the connect screen and closes itself.
 */
package com.zalvono.vpnplus.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.databinding.ActivityWelcomeBinding;

/**
 * Shown on the first run; its start button opens the login screen.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityWelcomeBinding binding = ActivityWelcomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.btnStart.setOnClickListener(view -> showConnectActivity());
    }

    private void showConnectActivity() {
        startActivity(new Intent(Constants.ACTION_CONNECT));
        // Finishing takes the welcome screen off the back stack, so pressing back from the connect
        // screen won't show it again.
        finish();
    }
}
