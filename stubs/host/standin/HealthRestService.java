// Stand-in for the remote health-data REST endpoint that NetworkHkit.callRest posts to
// (POST https://<rest_endpoint>/api/1.0/device-save-measure-healthkit). It checks the headers
// callRest sends (Content-Type application/json; domain, t, client-secret, client-id present and not
// empty) and that the body is a JSON array, stores each accepted body and answers 200; a request
// that fails a check gets 400 (401 for missing credentials) and is not stored. Each request is printed:
// the accepted body, or the status it was refused with.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HealthRestService {
    static final String PATH = "/api/1.0/device-save-measure-healthkit";

    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    /** Starts serving; answers "127.0.0.1:PORT", the value for pref "rest_endpoint". */
    public synchronized String start() throws Exception {
        server = Tls.serve(PATH, this::handle);
        return Tls.hostPort(server);
    }

    public synchronized void stop() {
        if (server != null) Tls.close(server);
        server = null;
    }

    /** The bodies accepted so far, oldest first. */
    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var h = ex.getRequestHeaders();
        int code = 200;
        String answer = "{\"result\":\"ok\"}";
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals(PATH)) {
            code = 404;
            answer = "{\"error\":\"not found\"}";
        } else if (!String.valueOf(h.getFirst("Content-Type")).startsWith("application/json")) {
            code = 400;
            answer = "{\"error\":\"Content-Type must be application/json\"}";
        } else if (blank(h.getFirst("domain")) || blank(h.getFirst("t")) || blank(h.getFirst("client-secret")) || blank(h.getFirst("client-id"))) {
            code = 401;
            answer = "{\"error\":\"domain, t, client-secret and client-id are required\"}";
        } else {
            try {
                new Gson().fromJson(body, JsonArray.class).size();
                bodies.add(body);
            } catch (RuntimeException e) {
                code = 400;
                answer = "{\"error\":\"body is not a JSON array\"}";
            }
        }
        System.out.println(code == 200 ? "health-data REST endpoint received: " + body
                : "health-data REST endpoint refused " + code + ": " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static boolean blank(String v) {
        return v == null || v.isBlank();
    }
}
