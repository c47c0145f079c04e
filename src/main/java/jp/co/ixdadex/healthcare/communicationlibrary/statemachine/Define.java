/*
 * Holds only the EIssueEventResult enum that reports the outcome of an issued event; the private
 * constructor keeps the class from being instantiated.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * Constants of the state machine.
 */
public final class Define {

    private Define() {
    }

    /**
     * How an issued event ended, reported through {@link Interface.IIssueEventResult}.
     */
    public enum EIssueEventResult {
        /** A transition took the event. */
        HANDLED,
        /** No active state has a transition for the event (or every guard refused it). */
        UNHANDLED,
        /** The machine was not active when the event came to be handled. */
        NOT_ACTIVE,
    }
}
