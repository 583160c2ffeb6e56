/*
 * Process-wide singleton keeping saved login profiles as Gson JSON in default shared preferences.
 * Every change goes through saveToPreference, which sorts the list before writing, so memory and
 * storage share one order and getLatestProfile returns whatever the sort puts first. Records are
 * matched with sameRecord, and addOrUpdateRecord updates a match in place or appends.
 * doMigrateVersion runs a one-time pass guarded by a stored version number.
 */
package com.zalvono.vpnplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zalvono.vpnplus.vos.ProfileItemVo;

import java.util.Iterator;
import java.util.List;

public class ProfileManager {

    private static final String TAG = "ProfileManager";
	private static final String PREFERENCE_KEY = "profiles";

	/**
	 * Absent on first run and read as 0, so the migration runs once.
	 */
	private static final String KEY_VERSION = "key_version";
	private static final int CURRENT_KEY_VERSION = 1;

	private static ProfileManager sInstance;

	private SharedPreferences mSharedPreferences;
	private ProfileItemVo mProfileItemVo;

	public static ProfileManager getInstance(Context context){

		if (sInstance == null) {
			sInstance = new ProfileManager(context);
		}
		return sInstance;
	}

	private ProfileManager(Context context) {
		super();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		readFromPreference();
        // Covers both a missing key and a JSON parse failure, each of which leaves the field null.
        if (mProfileItemVo == null) {
            mProfileItemVo = new ProfileItemVo();
        }
	}

	private void readFromPreference() {
		Gson gson = new Gson();
		String jsonString = mSharedPreferences.getString(PREFERENCE_KEY, null);
        try {
            mProfileItemVo = gson.fromJson(jsonString, ProfileItemVo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
	}

	private void saveToPreference(){
        mProfileItemVo.sort();

		Gson gson = new Gson();
		String jsonString = gson.toJson(mProfileItemVo);
		mSharedPreferences.edit().putString(PREFERENCE_KEY, jsonString).apply();
	}

	/**
	 * Appending then saving sorts the list, so the new record lands wherever the sort places it.
	 */
	public void addOrUpdateRecord(ProfileItemVo.ProfileItem record){
		boolean isUpdated = updateRecord(record);
		if (!isUpdated) {
			mProfileItemVo.getData().add(record);
            saveToPreference();
		}
	}

    public boolean updateRecord(ProfileItemVo.ProfileItem record) {
        boolean isUpdated = false;

        List<ProfileItemVo.ProfileItem> profileItems = mProfileItemVo.getData();
        for (ProfileItemVo.ProfileItem profile : profileItems) {
            // Only password, remember-me, auto-reconnect and timestamp are copied; other fields of
            // the stored profile stay, and the loop stops at the first match.
            if (profile.sameRecord(record)) {
                profile.setPassword(record.getPassword());
                profile.setRememberMe(record.isRememberMe());
                profile.setAutoReconnect(record.isAutoReconnect());
                profile.setTimeStamp(record.getTimeStamp());
                saveToPreference();
                isUpdated = true;
                break;
            }
        }

        return isUpdated;
    }

	public List<ProfileItemVo.ProfileItem> getAllProfiles() {
		return mProfileItemVo.getData();
	}

    public ProfileItemVo.ProfileItem getLatestProfile() {
        // Null or empty data gives null.
        if (mProfileItemVo.getData() != null &&
                mProfileItemVo.getData().size() > 0) {
            return mProfileItemVo.getData().get(0);
        } else {
            return null;
        }
    }

	public void removeProfile(ProfileItemVo.ProfileItem profileRecord) {
        List<ProfileItemVo.ProfileItem> profileItems = mProfileItemVo.getData();
        Iterator<ProfileItemVo.ProfileItem> iterator = profileItems.iterator();
        while (iterator.hasNext()) {
            ProfileItemVo.ProfileItem profile = iterator.next();
            // Unlike updateRecord, this removes every matching entry; iterator.remove avoids
            // ConcurrentModificationException.
            if (profile.sameRecord(profileRecord)) {
                iterator.remove();
            }
        }

        saveToPreference();
	}

	public void removeProfiles(List<ProfileItemVo.ProfileItem> profiles) {
		// removeAll matches by equals, not sameRecord.
		mProfileItemVo.getData().removeAll(profiles);
		saveToPreference();
	}

	public void removeAllProfiles() {
		mProfileItemVo.getData().clear();
		saveToPreference();
	}

	public void doMigrateVersion() {
		int prevVersion = mSharedPreferences.getInt(KEY_VERSION, 0);
		if (prevVersion < CURRENT_KEY_VERSION) {
			List<ProfileItemVo.ProfileItem> profiles = mProfileItemVo.getData();
            for (ProfileItemVo.ProfileItem profile : profiles) {
                // Each password is passed back through setPassword before the list is saved.
                String password = profile.getPassword();
                profile.setPassword(password);
            }
            saveToPreference();

			// Stamped only after saving, so later calls skip the pass.
			mSharedPreferences.edit().putInt(KEY_VERSION, CURRENT_KEY_VERSION).apply();
		}
	}
}
