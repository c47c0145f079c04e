/*
 * Keeps one list of JSON rows per key through CacheManager and moves the rows to a "|cache" twin
 * during an upload. takeForUpload moves every row into the twin; afterwards commitUpload drops
 * them on success, or restore puts them back in front on failure. prepare recovers rows left in
 * the twin when the process ended mid-upload. Every method is static synchronized, so all stores
 * share one lock and each read-modify-write of a list is atomic within the process, while trim
 * keeps only the newest rows within the limit read from SharedPreferences.
 */
package jp.co.ixdadex.healthcare.matSystem.tanking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.matSystem.BigQueryREST;
import jp.co.ixdadex.healthcare.matSystem.util.CacheManager;

/**
 * Stores the JSON rows waiting for upload, one ordered store per key (project|data|table).
 * A store holds at most its "TankingMaxSize|key" limit; beyond it the oldest rows are dropped.
 * Each store has a "|cache" twin that holds the rows an upload has in flight.
 */
public final class TankingStore {

    /** Twin store of the rows being uploaded. */
    public static final String CACHE_SUFFIX = "|cache";

    private TankingStore() {
    }

    public static String createKey(String project, String data, String table) {
        return project + "|" + data + "|" + table;
    }

    public static synchronized void init(Context context, String key) {
        CacheManager.init(context, key);
        // The limit is applied at once, so a store already over it is cut before any new row is
        // added.
        applyMaxSize(context, key);
    }

    /**
     * Puts the rows an earlier upload left in flight (the app stopped before its answer) back in
     * front of the store, so they are sent again.
     */
    public static synchronized void prepare(Context context, String key) {
        List<String> inFlight = CacheManager.get(context, key + CACHE_SUFFIX);
        // Nothing is written when the twin is empty.
        if (!inFlight.isEmpty()) {
            restore(context, key, inFlight);
        }
    }

    public static synchronized void add(Context context, String key, String row) {
        List<String> rows = CacheManager.get(context, key);
        rows.add(row);
        // Trimming after the append drops the oldest rows: with a limit of 3 and rows a, b, c,
        // adding d leaves b, c, d.
        CacheManager.put(context, key, trim(context, key, rows));
    }

    public static synchronized int getCount(Context context, String key) {
        return CacheManager.get(context, key).size();
    }

    public static synchronized void clear(Context context, String key) {
        CacheManager.put(context, key, new ArrayList<String>());
    }

    /** Drops the oldest rows beyond the store's limit. */
    public static synchronized void applyMaxSize(Context context, String key) {
        List<String> rows = CacheManager.get(context, key);
        List<String> trimmed = trim(context, key, rows);
        // The list is written back only when trimming removed rows.
        if (trimmed.size() != rows.size()) {
            CacheManager.put(context, key, trimmed);
        }
    }

    /**
     * Moves every row of the store into its "|cache" twin and returns them, oldest first.
     */
    public static synchronized List<String> takeForUpload(Context context, String key) {
        List<String> rows = CacheManager.get(context, key);
        if (!rows.isEmpty()) {
            List<String> inFlight = CacheManager.get(context, key + CACHE_SUFFIX);
            // Rows are appended to whatever the twin already holds, so rows of an earlier
            // unfinished upload stay with them.
            inFlight.addAll(rows);
            CacheManager.put(context, key + CACHE_SUFFIX, inFlight);
            CacheManager.put(context, key, new ArrayList<String>());
        }
        // The returned list was read before the store was emptied; an empty store returns an empty
        // list and writes nothing.
        return rows;
    }

    /** The upload of rows succeeded: they leave the "|cache" twin. */
    public static synchronized void commitUpload(Context context, String key, List<String> rows) {
        List<String> inFlight = CacheManager.get(context, key + CACHE_SUFFIX);
        for (String row : rows) {
            // remove(Object) takes out the first equal string only, so two identical in-flight
            // rows need two entries in rows for both to leave.
            inFlight.remove(row);
        }
        CacheManager.put(context, key + CACHE_SUFFIX, inFlight);
    }

    /** The upload of rows failed: they go back in front of the store. */
    public static synchronized void restore(Context context, String key, List<String> rows) {
        // The rows leave the twin first, so they are never held in both lists.
        commitUpload(context, key, rows);
        // Failed rows go ahead of rows added during the upload, which keeps the oldest first;
        // because trim cuts from the front, the restored rows are dropped first when the limit is
        // hit.
        List<String> all = new ArrayList<>(rows);
        all.addAll(CacheManager.get(context, key));
        CacheManager.put(context, key, trim(context, key, all));
    }

    private static List<String> trim(Context context, String key, List<String> rows) {
        int max = maxSize(context, key);
        if (max < 0 || rows.size() <= max) {
            return rows;
        }
        // Keeps the last max rows: 5 rows with max 3 keep indices 2 to 4, and a max of 0 empties
        // the list.
        return new ArrayList<>(rows.subList(rows.size() - max, rows.size()));
    }

    /** The limit BigQueryREST.setTankingMaxSize stored for key, -1 when none is set. */
    private static int maxSize(Context context, String key) {
        // Without a context there is no limit.
        if (context == null) {
            return -1;
        }
        // The twin's limit is stored under "TankingMaxSize|<key>|cache", the same form.
        String prefKey = "TankingMaxSize|" + key;
        return context.getSharedPreferences(BigQueryREST.PREFERENCES, 0).getInt(prefKey, -1);
    }
}
