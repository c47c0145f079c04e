// Stand-in for the remote error-record upload endpoint (insertAll of rows into a
// project / dataset / table): an HTTP server on loopback that stores the rows it is given and
// answers, or refuses them while refusing is set.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadStandIn implements AutoCloseable {

    private static final Pattern PATH =
            Pattern.compile("^/projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)/insertAll$");

    private final HttpServer server;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private volatile int refuseWith = 0;

    public UploadStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL to put in the upload endpoint setting. */
    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    /** Refuse every upload with this HTTP status (0 = accept). */
    public void refuse(int status) {
        refuseWith = status;
    }

    /** Rows stored for project|dataset|table. */
    public synchronized List<JSONObject> rows(String project, String dataset, String table) {
        List<JSONObject> rows = tables.get(project + "|" + dataset + "|" + table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getRawPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !m.matches()) {
                status = 404;
                answer.put("error", "not found");
            } else if (refuseWith != 0) {
                status = refuseWith;
                answer.put("error", "refused");
            } else {
                JSONArray rows = new JSONObject(read(exchange.getRequestBody())).getJSONArray("rows");
                String key = dec(m.group(1)) + "|" + dec(m.group(2)) + "|" + dec(m.group(3));
                synchronized (this) {
                    List<JSONObject> stored = tables.computeIfAbsent(key, k -> new ArrayList<>());
                    for (int i = 0; i < rows.length(); i++) {
                        // Only each row's "json" object is kept and other row fields such as
                        // insertId are ignored, so the same upload sent twice is stored twice
                        // here.
                        stored.add(rows.getJSONObject(i).getJSONObject("json"));
                    }
                }
                status = 200;
                answer.put("kind", "insertAllResponse");
                answer.put("insertedRows", rows.length());
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String dec(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
