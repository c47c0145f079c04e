/*
 * Namespace for the four callback types the state machine calls: actions and guards receive the
 * vertex and the event's arguments, a timeout supplies a delay, and the result callback receives
 * the event and its EIssueEventResult.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * Callback interfaces of the state machine.
 */
public final class Interface {

    private Interface() {
    }

    /** Entry, exit and effect actions. state is the vertex concerned, params the event's arguments. */
    public interface IAction {
        void callback(Object state, Object... params);
    }

    /** Guard of a transition or of a choice. */
    public interface IGuard {
        boolean callback(Object state, Object... params);
    }

    /** Time in milliseconds after which a timed transition fires. */
    public interface ITimeout {
        int get();
    }

    /** Tells how an issued event was handled. */
    public interface IIssueEventResult {
        void callback(Object event, Define.EIssueEventResult result);
    }
}
