/*
 * Stores commute entries in the app's SharedPreferences as Gson JSON, one string per slot under
 * keys "CT_0" to "CT_2", with each entry's index choosing its slot. All public methods are
 * synchronized on the single instance. Loading gives an entry without an ID a random UUID and
 * writes it back at once.
 */
package com.aldevex.commute;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.aldevex.BaseApplication;
import com.aldevex.commute.models.CommuteTime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CommuteTimeStore {
	private static final String LOG_TAG = "d";

	public static CommuteTimeStore getInstance() {
		if (sInstance == null) {
			sInstance = new CommuteTimeStore();
		}
		return sInstance;
	}
	private final SharedPreferences preferences = BaseApplication.getAppPrefs();
	private static CommuteTimeStore sInstance;

	private CommuteTimeStore() {

	}

	public synchronized int getSavedCount() {
		int count = 0;
		// Scans from the highest slot down, so the count is the highest used slot plus one; with
		// only CT_0 and CT_2 present it is 3.
		for (int i = 3; i > 0; i--) {
			if (this.preferences.contains(keyFor(i - 1))) {
				count = i;
				break;
			}
		}
		return count;
	}

	public synchronized List<CommuteTime> loadCommuteTimes() {
		final List<CommuteTime> commuteTimes = new ArrayList<>();
		// Empty slots below the count read as null and are skipped, so list positions can differ
		// from stored indices.
		for (int i = 0; i < getSavedCount(); i++) {
			final CommuteTime commuteTime = loadCommuteTime(i);
			if (commuteTime != null) {
				commuteTimes.add(commuteTime);
			}
		}
		return commuteTimes;
	}

	public synchronized void saveCommuteTimes(List<CommuteTime> commuteTimes) {
		// The count is read again on each pass, but SharedPreferences.apply updates the in-memory
		// values at once, so deleting from slot 0 upward keeps the count until the top slot is
		// gone.
		for (int i = 0; i < getSavedCount(); i++) {
			deleteCommuteTime(i);
		}
		for (final CommuteTime commuteTime : commuteTimes) {
			saveCommuteTime(commuteTime);
		}
	}

	public synchronized void saveCommuteTime(CommuteTime commuteTime) {
		final SharedPreferences.Editor editor = this.preferences.edit();
		final Gson gson = new Gson();
		// Overwrites whatever entry was in this index's slot.
		editor.putString(keyFor(commuteTime.getIndex()), gson.toJson(commuteTime));
		editor.apply();
	}

	private synchronized void deleteCommuteTime(final int index) {
		final SharedPreferences.Editor editor = this.preferences.edit();
		editor.remove(keyFor(index));
		editor.apply();
	}

	public synchronized CommuteTime loadCommuteTime(final int index) {
		final String json = this.preferences.getString(keyFor(index), null);
		if (json != null) {
			final Gson gson = new Gson();
			CommuteTime commuteTime = gson.fromJson(json, CommuteTime.class);
			if (commuteTime != null && TextUtils.isEmpty(commuteTime.getId())) {
				// no ID stored: assign a new one and save it
				commuteTime.setId(UUID.randomUUID().toString());
				this.saveCommuteTime(commuteTime);
			}
			return commuteTime;
		}
		return null;
	}

	private String keyFor(int index) {
		return "CT_" + index;
	}

}
