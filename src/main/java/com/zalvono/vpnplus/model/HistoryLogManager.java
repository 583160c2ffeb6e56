/*
 * Process-wide singleton keeping the VPN connection log as JSON in default shared preferences. The
 * constructor loads the stored entries and filters them. addLog puts each new entry first, trims
 * the list to the configured maximum, saves, then reports the entry's duration to Firebase
 * Analytics. Dates are written as epoch milliseconds but are read either as numbers or as
 * formatted text through HistoryLogUpdater.
 */
package com.zalvono.vpnplus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.vos.HistoryLogVo;
import com.zalvono.vpnplus.vos.HistoryLogVo.HistoryLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryLogManager {
	private static final String PREFERENCE_KEY = "historyLogs";

	private static HistoryLogManager sInstance;

	private SharedPreferences mSharedPreferences;
	private HistoryLogVo mHistoryLogVo;
	/**
	 * Used only for the analytics event; a null context skips it.
	 */
	private Context mContext;

	public static synchronized HistoryLogManager getInstance(Context context){

		if (sInstance == null) {
			sInstance = new HistoryLogManager(context);
		}
		return sInstance;
	}

	private HistoryLogManager(Context context) {
		super();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		readFromPreference();
		if (mHistoryLogVo == null) {
			mHistoryLogVo = new HistoryLogVo();
		}

		mContext = context;
	}

	private void readFromPreference() {
		JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				if (json != null && json.isJsonPrimitive()){
					try {
						// A text date makes getAsLong throw NumberFormatException, which routes it
						// to HistoryLogUpdater; unparseable text gives null and the entry is
						// dropped below.
						Long timestamp = json.getAsLong();
						return new Date(timestamp);
					} catch (NumberFormatException e) {
						HistoryLogUpdater historyLogUpdater = HistoryLogUpdater.newInstance();
						return historyLogUpdater.parseDateString(json.getAsString());
					}
				} else {
					return null;
				}
			}
		};
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, deserializer).create();
		String jsonString = mSharedPreferences.getString(PREFERENCE_KEY, null);
		mHistoryLogVo = gson.fromJson(jsonString, HistoryLogVo.class);

		// Keeps only non-null entries that have both dates; entries whose dates failed to parse
		// are discarded here.
		if (mHistoryLogVo != null && 0 < mHistoryLogVo.getHistoryLogs().size()) {
			List<HistoryLog> historyLogList = new ArrayList<>();
			List<HistoryLog> logs = mHistoryLogVo.getHistoryLogs();
			for (HistoryLog historyLog : logs) {
				if (historyLog != null) {
					if (historyLog.getConnectedDate() != null && historyLog.getDisconnectedDate() != null) {
						historyLogList.add(historyLog);
					}
				}
			}
			mHistoryLogVo.setHistoryLogs(historyLogList);
		}
	}

	private void saveToPreference(){
		JsonSerializer<Date> dateJsonSerializer = new JsonSerializer<Date>() {
			@Override
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				// Milliseconds are the form the reader tries first.
				return src == null ? null : new JsonPrimitive(src.getTime());
			}
		};
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, dateJsonSerializer).create();

		String jsonString = gson.toJson(mHistoryLogVo, HistoryLogVo.class);
		mSharedPreferences.edit().putString(PREFERENCE_KEY, jsonString).apply();
	}

	public void addLog(HistoryLog log){

		List<HistoryLog> logs = mHistoryLogVo.getHistoryLogs();
		// At the cap, one entry (the oldest, at the end) is removed before inserting at index 0;
		// e.g. with a cap of 3, [c,b,a] plus d becomes [d,c,b].
		if (Constants.HISTORY_LOG_MAX_NUM <= logs.size()) {
			logs.remove(logs.size() - 1);
		}
		logs.add(0, log);
		saveToPreference();

		// Runs after saving; the log needs both dates set, since the duration reads them.
		logEventToFirebase(log);
	}

	private void logEventToFirebase(HistoryLog log) {
		if (mContext == null) return;

		Bundle eventBundle = new Bundle();
		long duration = log.getDisconnectedDate().getTime() - log.getConnectedDate().getTime();
		// Integer division truncates: 90500 ms becomes 90.
		eventBundle.putLong("seconds", duration / 1000);  // connection duration in seconds
		FirebaseAnalytics.getInstance(mContext).logEvent("connected_time", eventBundle);
	}

	public List<HistoryLog> getLogs(){
		return mHistoryLogVo.getHistoryLogs();
	}

	public void clearLogs() {
		// The emptied list is saved, so the stored JSON also becomes empty.
		mHistoryLogVo.getHistoryLogs().clear();
		saveToPreference();
	}
}
