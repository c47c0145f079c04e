// Starts the remote services' stand-ins on loopback for the start, and prints where they listen:
// the reminder service (pass its address as "env" to startFGService) and the health-data REST
// endpoint (pass it as "rest_endpoint").
package standin;

final class Services {
    private static ReminderService reminders;
    private static HealthRestService rest;

    private Services() {
    }

    static void startAll() throws Exception {
        reminders = new ReminderService();
        rest = new HealthRestService();
        System.out.println("reminder service (env): " + reminders.start());
        System.out.println("health-data REST endpoint (rest_endpoint): " + rest.start());
    }

    static void stopAll() {
        reminders.stop();
        rest.stop();
    }
}
