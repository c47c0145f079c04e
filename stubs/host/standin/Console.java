// Stand-in for the phone and the Flutter (Dart) side: the program's start. Robolectric builds
// MainActivity as the phone would; the stand-in engine configures it; this console then reads one
// call per line, "<channel> <method> <JSON object of arguments>", hands it to the channel and prints
// the reply. Lines starting with ':' are what a phone's user does:
//   :advance N          the clock moves N seconds (alarms fire, timers run, periodic jobs come due)
//   :notifications      lists the posted notifications and their buttons
//   :press ID LABEL     presses a notification's button
//   :dismiss ID         swipes a notification away
//   :steps N            the step counter reports N steps
//   :permission grant   answers the activity's pending permission request (or: deny)
// The remote services' stand-ins are started on loopback first and their addresses printed.
package standin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.syvetra.syvetra.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static MainActivity activity;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Phone.prepare();
        Context app = RuntimeEnvironment.getApplication();

        Services.startAll();
        standins.health.Devices.placeFiveModels();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        settle();
        System.out.println("ready");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                if (line.startsWith(":")) {
                    hostAction(line.substring(1).trim().split("\\s+", 3), app);
                } else {
                    String[] parts = line.split("\\s+", 3);
                    Object args = parts.length > 2 ? toJava(new JSONObject(parts[2])) : new HashMap<String, Object>();
                    messenger.invoke(parts[0], new MethodCall(parts[1], args), printer(parts[1]));
                }
            } catch (Exception e) {
                System.out.println("<< input error: " + e);
            }
            settle();
        }
        Services.stopAll();
    }

    private static MethodChannel.Result printer(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("<< " + method + " = " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("<< " + method + " error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("<< " + method + " not implemented");
            }
        };
    }

    private static void hostAction(String[] a, Context app) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        switch (a[0]) {
            case "advance":
                long end = now() + Long.parseLong(a[1]) * 1000;
                Map.Entry<Integer, Long> job;
                while ((job = nextJobDue(end)) != null) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, job.getValue() - now())));
                    runJob(app, job.getKey());
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, end - now())));
                System.out.println("<< clock " + new java.util.Date(now()));
                break;
            case "notifications":
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    StringBuilder buttons = new StringBuilder();
                    if (n.actions != null) for (Notification.Action action : n.actions) buttons.append(" [").append(action.title).append(']');
                    System.out.println("<< notification " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + buttons);
                }
                break;
            case "press":
                for (Notification.Action action : notification(nm, a[1]).actions) {
                    if (action.title.toString().equals(a[2])) action.actionIntent.send();
                }
                break;
            case "dismiss":
                Notification n = notification(nm, a[1]);
                nm.cancel(Integer.parseInt(a[1]));
                if (n.deleteIntent != null) n.deleteIntent.send();
                break;
            case "steps":
                Phone.steps(Float.parseFloat(a[1]));
                break;
            case "permission":
                answerPermission(app, "grant".equals(a[1]));
                break;
            default:
                System.out.println("<< unknown host action " + a[0]);
        }
    }

    /** The phone's user answers the permission request the activity has open, as the system delivers it. */
    private static void answerPermission(Context app, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            System.out.println("<< no permission request pending");
            return;
        }
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) shadowOf((android.app.Application) app).grantPermissions(permissions);
        else shadowOf((android.app.Application) app).denyPermissions(permissions);
        int[] results = new int[permissions.length];
        // All requested permissions get the same answer, whereas the system's dialog lets the user
        // grant some and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                android.app.Activity.RESULT_OK, answer);
    }

    private static long now() {
        return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    }

    /** Periodic job id -> when it next comes due; each is first due one interval after it is seen. */
    private static final Map<Integer, Long> jobsDue = new HashMap<>();

    private static void noteJobs() {
        Set<Integer> pending = new HashSet<>();
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (!job.isPeriodic()) continue;
            pending.add(job.getId());
            // A periodic job first comes due exactly one interval after it is seen, and its
            // constraints are ignored, whereas the system may run it anywhere within that interval
            // once its constraints are met.
            jobsDue.putIfAbsent(job.getId(), now() + job.getIntervalMillis());
        }
        jobsDue.keySet().retainAll(pending);
    }

    private static Map.Entry<Integer, Long> nextJobDue(long end) {
        Map.Entry<Integer, Long> next = null;
        for (Map.Entry<Integer, Long> job : jobsDue.entrySet()) {
            if (job.getValue() <= end && (next == null || job.getValue() < next.getValue())) next = job;
        }
        return next == null ? null : Map.entry(next.getKey(), next.getValue());
    }

    /** Plays the job scheduler: runs the due job's service, as the system would, then lets it finish. */
    @SuppressWarnings("unchecked")
    private static void runJob(Context app, int id) throws Exception {
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(id);
        jobsDue.put(id, jobsDue.get(id) + info.getIntervalMillis());
        String name = info.getService().getClassName();
        Class<?> type = Class.forName(name);
        if (!JobService.class.isAssignableFrom(type)) {
            System.out.println("<< job " + id + ": " + name + " is not a job service");
            return;
        }
        System.out.println("<< job " + id + " runs " + name);
        ServiceController<? extends JobService> job = Robolectric.buildService((Class<? extends JobService>) type).create();
        // The system passes the job's JobParameters to onStartJob; null is passed here.
        job.get().onStartJob(null);
        settle();
        // The service is destroyed once settle returns, whatever onStartJob returned, whereas the
        // system keeps a job that returned true alive until jobFinished is called or the job times
        // out.
        job.destroy();
    }

    private static Notification notification(NotificationManager nm, String id) {
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (String.valueOf(sbn.getId()).equals(id)) return sbn.getNotification();
        }
        throw new IllegalArgumentException("no notification " + id);
    }

    /**
     * Runs what the main looper has due, while the app's network threads answer, and plays the
     * system's part for the services the app starts and stops.
     */
    static void settle() throws InterruptedException {
        // The main looper runs only inside settle, for about a second in 20 rounds of 50 ms,
        // unlike a phone's, which runs continuously; work posted later waits for the next settle
        // or clock advance.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        noteJobs();
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                // Every start gets flags 0 and start id 1, whereas the system gives each start of
                // a service a new, increasing start id.
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("<< no service " + name);
            }
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
    }

    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
