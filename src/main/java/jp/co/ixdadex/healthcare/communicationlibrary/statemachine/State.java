/*
 * Entering a state first marks it active in its region, runs entry and then doAction, and posts
 * one timer per timed transition on the machine's handler; only then are nested regions entered
 * through their initial vertices. exit reverses this: nested regions first, last added first, then
 * the pending timers are removed, the exit action runs and the region's active slot is cleared.
 * Because timers are cleared on exit, hasTimer reports whether a fired timer still belongs to the
 * current activation. Event transitions are only stored here and are chosen by the machine.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IAction;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IGuard;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IIssueEventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.ITimeout;

/**
 * A state with entry, do and exit actions, optional nested regions, event transitions and timed
 * transitions (started on entry, cancelled on exit).
 */
public class State extends Vertex {
    private final IAction entry;
    private final IAction doAction;
    private final IAction exit;
    /**
     * Nested regions in creation order; enter walks them forward and exit walks them backward.
     */
    final List<Region> regions = new ArrayList<>();
    /**
     * Holds both event and timed transitions, in the order they were added.
     */
    final List<Transition> transitions = new ArrayList<>();
    /** Timed transitions waiting while this state is active. */
    private final List<Runnable> timers = new ArrayList<>();

    /**
     * One transition record; a non-null timeout marks a timed transition, and source is the state
     * it was added to.
     */
    static final class Transition {
        String event;
        IGuard guard;
        Vertex target;
        IAction effect;
        Object[] effectParams;
        ITimeout timeout;
        IIssueEventResult timeoutResult;
        State source;
    }

    public State(StateMachine machine, IAction entry, IAction doAction, IAction exit, String name) {
        this(machine.top, entry, doAction, exit, name);
    }

    public State(Region region, IAction entry, IAction doAction, IAction exit, String name) {
        super(region, name);
        this.entry = entry;
        this.doAction = doAction;
        this.exit = exit;
    }

    /** Adds a nested region; the first vertex created in it is its initial vertex. */
    public Region addRegion() {
        // The new region shares this state's machine and records this state as owner, so its depth
        // is one more than this state's region.
        Region r = new Region(region.machine, this);
        regions.add(r);
        return r;
    }

    /**
     * Transition taken on event when guard (null: always) holds. A null target makes an internal
     * transition that runs only the effect.
     */
    public void setTransition(String event, IGuard guard, Vertex target, IAction effect, Object[] effectParams) {
        addTransition(event, guard, target, effect, effectParams);
    }

    private Transition addTransition(String event, IGuard guard, Vertex target, IAction effect, Object[] effectParams) {
        Transition t = new Transition();
        // Duplicate events are not checked; a second transition on the same event is appended
        // after the first.
        t.source = this;
        t.event = event;
        t.guard = guard;
        t.target = target;
        t.effect = effect;
        t.effectParams = effectParams;
        transitions.add(t);
        return t;
    }

    /**
     * Timed transition: timeout.get() milliseconds after this state is entered it moves to target
     * (if guard holds), unless the state was left before. The outcome goes to timeoutResult.
     */
    public void setTransition(String event, Vertex target, IGuard guard, ITimeout timeout, IAction effect,
                               IIssueEventResult timeoutResult, Object[] effectParams) {
        // A timed transition goes into the same list as event transitions and differs only by its
        // non-null timeout.
        Transition t = addTransition(event, guard, target, effect, effectParams);
        t.timeout = timeout;
        t.timeoutResult = timeoutResult;
    }

    @Override
    void enter(Object[] params) {
        // The state is entered before its nested regions, so entry actions run from the outside
        // in.
        enterOnly(params);
        for (Region r : regions) {
            r.enterInitial(params);
        }
    }

    /** Entry without the default entry of the nested regions. */
    void enterOnly(Object[] params) {
        // Set before the actions run, so the region already reports this state as active while
        // entry and doAction run.
        region.active = this;
        if (entry != null) {
            entry.callback(this, params);
        }
        if (doAction != null) {
            doAction.callback(this, params);
        }
        for (final Transition t : transitions) {
            if (t.timeout != null) {
                // A fresh Runnable for each entry, which passes itself to the machine so it can be
                // checked against this state's current timers.
                Runnable timer = new Runnable() {
                    @Override
                    public void run() {
                        region.machine.timeout(State.this, this, t);
                    }
                };
                timers.add(timer);
                // timeout.get() is read on every entry, so the delay may differ between
                // activations; negative values are clamped to 0.
                region.machine.handler.postDelayed(timer, Math.max(0, t.timeout.get()));
            }
        }
    }

    /** Exits nested regions first (innermost first), then this state. */
    void exit(Object[] params) {
        // Walking backward exits the last added region first.
        for (int i = regions.size() - 1; i >= 0; i--) {
            regions.get(i).exitActive(params);
        }
        // Pending timers are removed before the exit action runs, so no timed transition of this
        // activation can fire after the state is left.
        for (Runnable timer : timers) {
            region.machine.handler.removeCallbacks(timer);
        }
        // Cleared so the next entry starts with only its own timers.
        timers.clear();
        if (exit != null) {
            exit.callback(this, params);
        }
        // Cleared last, so the exit action still runs while the region reports this state as
        // active.
        region.active = null;
    }

    /**
     * A timer removed on exit is no longer in the list, so this returns false for it.
     */
    boolean hasTimer(Runnable timer) {
        return timers.contains(timer);
    }
}
