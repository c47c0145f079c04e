// Stand-in for the remote reminder service (SOAP over HTTPS, POST /app_api_web/genapi.asmx) that
// NetworkReminder calls. It keeps each user's therapy reminders for one day (by default the day
// after it is made), read from reminders.json beside this file: slots (local time "HH:mm", subuser,
// day id) holding doses (id, farmaco, dose, optional state); schedules are keyed by fire time in
// epoch seconds. APIGENTELEMED_GetAlerts answers the user's current schedules;
// APIGENTELEMED_SetStatoReminderTerapiaPaziente sets the state of the doses in idalerts and in each
// backlog line to done, rejected or postponed by minuti_postponi minutes from the planned time (set,
// not added to), then answers like GetAlerts. The JSON goes between the <...Result> tags.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a per-user list of slot fire times and a table of doses from the JSON file, then serves
 * them over HTTPS. Each POST goes to handle, which finds the action, records the call's fields in
 * calls, and changes dose states through apply under the lock on this. It then renders the user's
 * pending doses through alerts. alerts regroups the doses by their current fire second, so a
 * postponed dose moves to its own schedule entry. start and stop share the same monitor, and calls
 * is guarded by its own list lock.
 */
public class ReminderService {
    static final String GET_ALERTS = "APIGENTELEMED_GetAlerts";
    static final String SET_STATO = "APIGENTELEMED_SetStatoReminderTerapiaPaziente";

    /** One dose of a therapy at its planned slot; state is "", "done" or "rejected". */
    static final class Dose {
        String user;
        long planned;
        String subuser;
        int idday;
        int id;
        String farmaco;
        String dose;
        String state = "";
        /**
         * Minutes after planned at which the dose now fires; 0 once it is done or rejected.
         */
        int postponed;
    }

    /**
     * Fire times of every slot a user has, in file order. alerts lists each of them even when it
     * has no pending dose left.
     */
    private final Map<String, List<Long>> slots = new LinkedHashMap<>();
    /**
     * Keyed by dose id across all users; a repeated id keeps only the last dose read, while its
     * slot time stays in slots.
     */
    private final Map<Integer, Dose> doses = new LinkedHashMap<>();
    /**
     * Title used for a schedule holding several doses.
     */
    private final String genericMulti;
    /**
     * Character limit on a schedule's message before it is cut with "...".
     */
    private final int maxMulti;
    private final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    /**
     * Defaults to tomorrow, so the fire times lie after the day the service is made.
     */
    public ReminderService() throws IOException {
        this(LocalDate.now().plusDays(1));
    }

    /** The reminders of reminders.json, laid on day (local time). */
    public ReminderService(LocalDate day) throws IOException {
        this(Paths.get("stubs/host/standin/reminders.json"), day);
    }

    public ReminderService(Path data, LocalDate day) throws IOException {
        // A missing top-level key fails construction, because get returns null before the getAs
        // call.
        JsonObject root = new Gson().fromJson(Files.readString(data), JsonObject.class);
        genericMulti = root.get("generic_messaggio_multi").getAsString();
        maxMulti = root.get("max_messaggio_multi").getAsInt();
        JsonObject users = root.getAsJsonObject("users");
        for (String user : users.keySet()) {
            List<Long> times = new ArrayList<>();
            for (var s : users.getAsJsonArray(user)) {
                JsonObject slot = s.getAsJsonObject();
                // A "08:30" slot becomes 08:30 on day in the system zone, as epoch seconds. The
                // same file therefore gives different seconds in different zones.
                long time = day.atTime(LocalTime.parse(slot.get("time").getAsString()))
                        .atZone(ZoneId.systemDefault()).toEpochSecond();
                times.add(time);
                for (var d : slot.getAsJsonArray("doses")) {
                    JsonObject o = d.getAsJsonObject();
                    Dose dose = new Dose();
                    dose.user = user;
                    dose.planned = time;
                    dose.subuser = slot.get("subuser").getAsString();
                    dose.idday = slot.get("idday").getAsInt();
                    dose.id = o.get("id").getAsInt();
                    dose.farmaco = o.get("farmaco").getAsString();
                    dose.dose = o.get("dose").getAsString();
                    if (o.has("state")) dose.state = o.get("state").getAsString();
                    doses.put(dose.id, dose);
                }
            }
            slots.put(user, times);
        }
    }

    /** Starts serving; answers "127.0.0.1:PORT", the value for pref "env". */
    public synchronized String start() throws Exception {
        // The server matches contexts by path prefix, so deeper paths also reach handle.
        server = Tls.serve("/app_api_web/genapi.asmx", this::handle);
        return Tls.hostPort(server);
    }

    /** Stops serving: the app then finds the service unreachable. */
    public synchronized void stop() {
        if (server != null) Tls.close(server);
        server = null;
    }

    /** The calls received, each as its action ("action") and its body fields. */
    public List<Map<String, String>> calls() {
        // Iterating a synchronized list needs its lock, so the copy is taken under it.
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = ex.getRequestHeaders().getFirst("Action");
        if (action == null) action = ex.getRequestHeaders().getFirst("SOAPAction");
        if (action == null) action = body.contains("<" + SET_STATO) ? SET_STATO : body.contains("<" + GET_ALERTS) ? GET_ALERTS : "";
        action = action.replace("\"", "").replaceAll(".*/", "");
        // A non-POST request or an unknown action gets a SOAP fault and is not recorded in calls.
        if (!"POST".equals(ex.getRequestMethod()) || !(action.equals(GET_ALERTS) || action.equals(SET_STATO))) {
            reply(ex, 500, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                    + "<faultcode>soap:Client</faultcode><faultstring>Unknown action " + action + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            return;
        }
        Map<String, String> call = new LinkedHashMap<>();
        call.put("action", action);
        // Only these fields are kept: an absent field is left out and an empty element is stored
        // as "".
        for (String field : new String[] {"userid", "idalerts", "done", "rejected", "minuti_postponi", "backlog"}) {
            String value = field(body, field);
            if (value != null) call.put(field, value);
        }
        calls.add(call);

        String json;
        // Requests run on a cached pool, so dose changes and the reading that follows are
        // serialized on this.
        synchronized (this) {
            String user = call.get("userid");
            String backlog = call.getOrDefault("backlog", "");
            // Each "#"-separated backlog line must have exactly four comma fields: ids, done,
            // rejected and minutes. For example, "12|13,1,0,0#14,0,0,15" marks 12 and 13 done and
            // postpones 14 by 15 minutes. The user falls back to the owner of the first dose
            // found.
            for (String line : backlog.split("#")) {
                String[] f = line.split(",");
                if (f.length == 4) user = first(user, apply(f[0], flag(f[1]), flag(f[2]), Integer.parseInt(f[3].trim())));
            }
            // idalerts is applied after the backlog, so it decides the state of any dose named in
            // both.
            if (action.equals(SET_STATO)) {
                user = first(user, apply(call.getOrDefault("idalerts", ""), flag(call.get("done")), flag(call.get("rejected")),
                        Integer.parseInt(call.getOrDefault("minuti_postponi", "0").trim())));
            }
            // With no userid and no known dose, user is null and the answer has empty schedules.
            json = alerts(user).toString();
        }
        // The JSON is placed as text inside the Result element without escaping.
        reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + action + "Response xmlns=\"http://ns.service.example/\"><" + action + "Result>" + json
                + "</" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>");
    }

    /** Sets the state of each dose in ids ('|'-joined); answers the user owning the first one found. */
    private String apply(String ids, boolean done, boolean rejected, int minutes) {
        String user = null;
        for (String id : ids.split("\\|")) {
            if (id.isBlank()) continue;
            Dose d = doses.get(Integer.parseInt(id.trim()));
            if (d == null) continue;
            // done wins when both flags are set. With neither, the dose is pending again, moved by
            // minutes.
            d.state = done ? "done" : rejected ? "rejected" : "";
            // Counted from planned, so postponing by 30 twice still fires 30 minutes after
            // planned.
            d.postponed = done || rejected ? 0 : minutes;
            user = first(user, d.user);
        }
        return user;
    }

    /** The user's schedules: every slot of theirs, with the doses still to take at their fire time. */
    JsonObject alerts(String user) {
        // Ordered by fire second, so schedules come out earliest first.
        TreeMap<Long, List<Dose>> bySecond = new TreeMap<>();
        // Seeding every slot time keeps a slot whose doses are all taken, with empty ids and
        // detts.
        for (Long t : slots.getOrDefault(user, List.of())) bySecond.computeIfAbsent(t, k -> new ArrayList<>());
        for (Dose d : doses.values()) {
            if (d.user.equals(user) && d.state.isEmpty()) {
                // A dose planned at 08:00 and postponed 15 minutes is keyed 900 seconds later. It
                // either forms its own entry or joins a slot already at 08:15.
                bySecond.computeIfAbsent(d.planned + d.postponed * 60L, k -> new ArrayList<>()).add(d);
            }
        }
        JsonObject schedules = new JsonObject();
        for (Map.Entry<Long, List<Dose>> e : bySecond.entrySet()) {
            // The formatter uses the default zone, the same zone the constructor used, so the hour
            // matches the slot's "HH:mm".
            String ora = "Ore " + new SimpleDateFormat("HH:mm").format(new Date(e.getKey() * 1000));
            // An empty entry takes subuser and idday from any dose planned at that second, in any
            // state. A slot with no doses in the file has no head and gets "" and 0.
            Dose head = e.getValue().isEmpty() ? slotDose(user, e.getKey()) : e.getValue().get(0);
            JsonArray ids = new JsonArray();
            JsonArray detts = new JsonArray();
            StringBuilder message = new StringBuilder();
            for (Dose d : e.getValue()) {
                ids.add(d.id);
                JsonObject dett = new JsonObject();
                dett.addProperty("id", d.id);
                dett.addProperty("farmaco", d.farmaco);
                dett.addProperty("dose", d.dose);
                dett.addProperty("ora", ora);
                dett.addProperty("title", ora + " " + d.farmaco);
                dett.addProperty("subuser", d.subuser);
                detts.add(dett);
                message.append(message.length() == 0 ? "" : ", ").append(d.farmaco).append(" (").append(d.dose).append(")");
            }
            // At or past the limit the text is cut and "..." is added. With a limit of 10,
            // "Aspirin (1)" becomes "Aspirin (1...", and a text of exactly 10 characters keeps all
            // of them plus "...".
            String text = message.length() >= maxMulti ? message.substring(0, maxMulti) + "..." : message.toString();
            JsonObject schedule = new JsonObject();
            schedule.add("ids", ids);
            // One dose gives time and drug, none gives the time alone, and several give the
            // generic title.
            schedule.addProperty("title", e.getValue().size() == 1 ? ora + " " + e.getValue().get(0).farmaco
                    : e.getValue().isEmpty() ? ora : ora + " " + genericMulti);
            schedule.addProperty("message", text);
            schedule.addProperty("subuser", head == null ? "" : head.subuser);
            schedule.addProperty("ora", ora);
            schedule.addProperty("idday", head == null ? 0 : head.idday);
            schedule.add("detts", detts);
            schedules.add(Long.toString(e.getKey()), schedule);
        }
        JsonObject result = new JsonObject();
        result.add("schedules", schedules);
        result.addProperty("generic_messaggio_multi", genericMulti);
        result.addProperty("max_messaggio_multi", maxMulti);
        return result;
    }

    /**
     * The first dose in table order of that user planned at time, regardless of its state.
     */
    private Dose slotDose(String user, long time) {
        for (Dose d : doses.values()) if (d.user.equals(user) && d.planned == time) return d;
        return null;
    }

    /**
     * Keeps the earlier user once one is known.
     */
    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    /**
     * Only "true" or "1", after trimming, count as set; null or anything else is false.
     */
    private static boolean flag(String v) {
        return v != null && (v.trim().equals("true") || v.trim().equals("1"));
    }

    private static String field(String body, String name) {
        // Matches the first element of that name, with any namespace prefix or attributes, across
        // line breaks.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
        if (m.find()) return unescape(m.group(1).trim());
        // A self-closing element gives "" and an absent one gives null.
        return Pattern.compile("<(?:\\w+:)?" + name + "\\s*/>").matcher(body).find() ? "" : null;
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * The length is known up front, so the response is sent with a fixed Content-Length.
     */
    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
