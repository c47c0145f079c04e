/*
 * Records, in a private shared-preferences file, which devices data was read from, as one JSON
 * array string of objects holding localName, category and modelName. addDataStoredDeviceList reads
 * the stored array through getDataStoredDeviceList, rebuilds it without any entry of the same
 * local name and appends the new entry, so the device of the newest transfer always ends up last.
 */
package com.landador.PMIxdadex.pm_ixdadex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the list of devices data was read from in the plugin's shared preferences, one entry per
 * local name (a later transfer from the same device replaces its entry).
 */
public class PreferencesManager {
    private static final String PREFS_NAME = "pm_ixdadex";
    private static final String KEY_DATA_STORED_DEVICE_LIST = "DataStoredDeviceList";

    private final SharedPreferences preferences;

    public PreferencesManager(Activity activity) {
        preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addDataStoredDeviceList(String localName, int category, String modelName) {
        JSONArray list = getDataStoredDeviceList();
        JSONArray updated = new JSONArray();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                // Example: with [A, B] stored, adding A yields [B, A], where A now holds the new
                // category and model name.
                if (!localName.equals(entry.optString("localName"))) updated.put(entry);
            }
            JSONObject entry = new JSONObject();
            entry.put("localName", localName);
            entry.put("category", category);
            entry.put("modelName", modelName);
            updated.put(entry);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences.edit().putString(KEY_DATA_STORED_DEVICE_LIST, updated.toString()).apply();
    }

    public JSONArray getDataStoredDeviceList() {
        try {
            // A missing key reads as an empty array, and unparsable text also yields an empty
            // array, so the next add overwrites that text.
            return new JSONArray(preferences.getString(KEY_DATA_STORED_DEVICE_LIST, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
