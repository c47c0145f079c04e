/*
 * Performs one upload round for a store. run moves every stored row into the in-flight twin and
 * sends all of them in one request. It then commits them on a 2xx answer or restores them to the
 * front of the store, and reports onSuccess or onError to the optional callback. post builds the
 * JSON body and sends it with HttpURLConnection on the calling thread, so a run blocks for the
 * whole network exchange.
 */
package jp.co.ixdadex.healthcare.matSystem.upload;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.ixdadex.healthcare.matSystem.BQInsertCallback;
import jp.co.ixdadex.healthcare.matSystem.tanking.TankingStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the rows stored for (project, data, table) to the upload endpoint:
 * POST {endpoint}/projects/{project}/datasets/{data}/tables/{table}/insertAll with
 * {"requestId", "requestTime", "rows": [{"insertId", "json"}]}. Rows the endpoint accepts
 * (HTTP 2xx) are removed; on any other answer they stay stored for the next upload.
 * The endpoint is the setting "upload_endpoint" of the preferences file PREFS.
 */
public class TankingUploadTask implements Runnable {

    private static final String TAG = TankingUploadTask.class.getSimpleName();

    /** Preferences file of the upload settings. */
    public static final String PREFS = "matSystem.upload";
    /** Setting: base URL of the upload endpoint. */
    public static final String KEY_ENDPOINT = "upload_endpoint";

    /**
     * Used as both the connect timeout and the read timeout, so each of these waits ends after 10
     * seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final String project;
    private final String data;
    private final String table;
    private final BQInsertCallback callback;
    /**
     * requestId and requestTime go into the body as given; null is written as JSON null.
     */
    private final String requestId;
    private final String requestTime;

    public TankingUploadTask(Context context, String project, String data, String table,
                             BQInsertCallback callback, String requestId, String requestTime) {
        this.context = context;
        this.project = project;
        this.data = data;
        this.table = table;
        this.callback = callback;
        this.requestId = requestId;
        this.requestTime = requestTime;
    }

    @Override
    public void run() {
        String key = TankingStore.createKey(project, data, table);
        // From here the rows sit only in the "|cache" twin until commitUpload or restore settles
        // them; if the process dies in between, TankingStore.prepare puts them back.
        List<String> rows = TankingStore.takeForUpload(context, key);
        if (rows.isEmpty()) {
            // An earlier task already sent this insert's row.
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        int status;
        try {
            status = post(rows);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "upload failed: " + e);
            status = -1;
        }
        // Only 2xx counts as success; any other status, -1 included, sends the rows back through
        // restore.
        if (200 <= status && status < 300) {
            TankingStore.commitUpload(context, key, rows);
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // The rows go back in front of the store, within its size limit, and are sent again on
            // the next run.
            TankingStore.restore(context, key, rows);
            if (callback != null) {
                callback.onError(status);
            }
        }
    }

    private int post(List<String> rows) throws IOException, JSONException {
        // A null context is handled like a missing endpoint and ends in IOException.
        String endpoint = context == null ? null
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ENDPOINT, null);
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IOException("no upload endpoint set");
        }
        JSONObject body = new JSONObject();
        body.put("requestId", requestId == null ? JSONObject.NULL : requestId);
        body.put("requestTime", requestTime == null ? JSONObject.NULL : requestTime);
        JSONArray jsonRows = new JSONArray();
        for (String row : rows) {
            JSONObject entry = new JSONObject();
            // The id is the row text's hash in hex, a dash, and the row's index in this request,
            // so two equal rows in one request get different ids.
            entry.put("insertId", Integer.toHexString(row.hashCode()) + "-" + jsonRows.length());
            // The stored text is parsed, so it is embedded as an object rather than a string; text
            // that is not a JSON object throws JSONException.
            entry.put("json", new JSONObject(row));
            jsonRows.put(entry);
        }
        body.put("rows", jsonRows);

        // Trailing slashes are stripped from the endpoint so the path never gets a double slash,
        // and each path part is URL-encoded.
        URL url = new URL(endpoint.replaceAll("/+$", "")
                + "/projects/" + enc(project) + "/datasets/" + enc(data) + "/tables/" + enc(table) + "/insertAll");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // From 400 upward the response body comes from the error stream; either way it is read
            // only for the log line.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            Log.i(TAG, "upload of " + rows.size() + " rows: HTTP " + status + " " + read(in));
            return status;
        } finally {
            // disconnect runs even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String enc(String s) throws IOException {
        // String.valueOf turns a null part into "null" before it is encoded.
        return URLEncoder.encode(String.valueOf(s), "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB chunks until the stream ends, then decodes the whole body as UTF-8 at
            // once, so a multi-byte character split between chunks stays intact.
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
