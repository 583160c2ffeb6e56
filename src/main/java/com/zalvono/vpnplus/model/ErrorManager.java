/*
 * Process-wide singleton holding at most one pending Throwable, mirrored as Gson JSON in default
 * shared preferences so it survives restarts. setError stores or clears it, and getError takes it
 * and clears it.
 */
package com.zalvono.vpnplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ErrorManager {
	private static final String PREFERENCE_KEY = "error";

	private static ErrorManager sInstance;

	private SharedPreferences mSharedPreferences;
	private Throwable mError;

	public static synchronized ErrorManager getInstance(Context context){

		if (sInstance == null) {
			sInstance = new ErrorManager(context);
		}
		return sInstance;
	}

	private ErrorManager(Context context) {
		super();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		readFromPreference();
	}

	private void readFromPreference() {
		Gson gson = new Gson();
		String jsonString = mSharedPreferences.getString(PREFERENCE_KEY, null);
		try {
			// A missing key gives null, and malformed JSON is ignored, leaving no error.
			mError = gson.fromJson(jsonString, Throwable.class);
		} catch (JsonParseException e) {
			// do nothing
		}
	}

	private void saveToPreference(){
		Gson gson = new Gson();
		if (mError != null) {
			String jsonString = gson.toJson(mError);
			mSharedPreferences.edit().putString(PREFERENCE_KEY, jsonString).apply();
		} else {
			// Null removes the key instead of storing JSON null.
			mSharedPreferences.edit().remove(PREFERENCE_KEY).apply();
		}
	}

	public void setError(Throwable error) {
		this.mError = error;
		saveToPreference();
	}

	/**
	 * One-shot read: a second call returns null until setError runs again.
	 */
	public Throwable getError() {
		Throwable throwable = mError;
		setError(null);
		return throwable;
	}
}
