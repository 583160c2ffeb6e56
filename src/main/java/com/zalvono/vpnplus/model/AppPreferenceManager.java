/*
 * Reads and writes the analytics-sharing flag in default shared preferences, defaulting to false,
 * under the key the settings switch uses.
 */
package com.zalvono.vpnplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferenceManager {
	
	private static final String PREFERENCE_SHARE_ANALYTICS = "share_analytics";

	public static boolean isShareAnalytics(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(PREFERENCE_SHARE_ANALYTICS, false);
	}

	public static void setShareAnalytics(Context context, Boolean enabled) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// apply() writes asynchronously; a null Boolean fails when unboxed.
		sharedPreferences.edit().putBoolean(PREFERENCE_SHARE_ANALYTICS, enabled).apply();
	}
}
