/*
 * Keeps each key's list of string rows in a static map and mirrors it to a private preferences
 * file, one JSON array string per key. init loads a key from the file only the first time that key
 * is seen, so later reads use the memory copy even if the file changes meanwhile. get calls init
 * itself, so callers need no separate init. put replaces both the memory copy and the stored
 * string, and all public methods lock on the class, so the map is only touched under one lock.
 */
package jp.co.ixdadex.healthcare.matSystem.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * In-memory copy of each store's rows, loaded from and written through to a preferences file,
 * so a store keeps its rows across restarts of the app.
 */
public final class CacheManager {

    /** Preferences file holding the rows of every store, one JSON array per store key. */
    public static final String PREFS = "matSystem.tanking";

    /**
     * Key to rows. Once a key is present it is never reloaded from the file, so this map, not the
     * file, answers every read.
     */
    private static final Map<String, List<String>> caches = new HashMap<>();

    private CacheManager() {
    }

    /**
     * Loads the rows stored for key, unless they are already in memory.
     */
    public static synchronized void init(Context context, String key) {
        if (caches.containsKey(key)) {
            return;
        }
        List<String> rows = new ArrayList<>();
        // With a null context the key still gets an empty list, so a later call that does pass a
        // context will not load the stored rows.
        if (context != null) {
            String stored = prefs(context).getString(key, null);
            if (stored != null) {
                try {
                    JSONArray array = new JSONArray(stored);
                    for (int i = 0; i < array.length(); i++) {
                        rows.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    // A malformed stored string drops any rows parsed before the failure, so the
                    // key starts empty rather than half loaded.
                    rows.clear();
                }
            }
        }
        caches.put(key, rows);
    }

    /** A copy of the rows of key, oldest first. */
    public static synchronized List<String> get(Context context, String key) {
        init(context, key);
        // Returns a copy, so a caller changing the list leaves the cache as it was; changes last
        // only through put.
        return new ArrayList<>(caches.get(key));
    }

    /** Replaces the rows of key, in memory and on disk. */
    public static synchronized void put(Context context, String key, List<String> rows) {
        // The caller's list is copied. Memory is updated even when context is null, and in that
        // case the file keeps its old rows.
        caches.put(key, new ArrayList<>(rows));
        if (context != null) {
            SharedPreferences.Editor editor = prefs(context).edit();
            // An empty list removes the key instead of storing an empty array; init then finds no
            // string and starts empty, which gives the same result.
            if (rows.isEmpty()) {
                editor.remove(key);
            } else {
                editor.putString(key, new JSONArray(rows).toString());
            }
            // commit writes before it returns, so rows put just before a restart are still there
            // when the key is next loaded.
            editor.commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
