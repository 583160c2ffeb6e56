/*
 * Sends each launch to one of two actions, welcome on the very first launch and connect on later
 * ones, using a flag in the default shared preferences, and then closes itself.
 */
package com.zalvono.vpnplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.vpnplus.Constants;

public class SplashActivity extends AppCompatActivity {

    private static final String PREF_IS_FIRST_TIME = "is_first_time";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent carries only an action string, so the target is resolved through intent
        // filters; finish keeps the splash out of the back stack.
        final Intent intent = new Intent(getEmptyGuardActivityName());
        startActivity(intent);
        finish();
    }

    public String getEmptyGuardActivityName() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing flag reads as true, so a fresh install takes the welcome branch once and the
        // flag is then stored as false; apply updates the in-memory value at once and writes to
        // disk in the background.
        if (sharedPref.getBoolean(PREF_IS_FIRST_TIME, true)) {
            // Update is-first-time preference
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(PREF_IS_FIRST_TIME, false);
            editor.apply();

            return Constants.ACTION_WELCOME;
        } else {
            return Constants.ACTION_CONNECT;
        }
    }
}
