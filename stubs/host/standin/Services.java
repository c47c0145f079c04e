// Starts the remote services' stand-ins on loopback for the start, and prints where they listen.
package standin;

final class Services {
    private Services() {
    }

    static void startAll() {
    }

    static void stopAll() {
    }
}
