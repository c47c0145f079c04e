/*
 * Runs a hierarchical state machine on its own HandlerThread. issueEventAsync posts each event to
 * that thread; handle asks find for one transition, searching the nested regions of each active
 * state before the state itself, and fire carries it out. A transition with a target exits up to
 * the deepest region shared by source and target, runs its effect, and then enterPath enters the
 * states down to the target. handle, timeout and active lock the machine, so a timed transition
 * and a queued event never interleave, and nothing is handled until active() has entered the top
 * region's initial vertex.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Define.EIssueEventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IIssueEventResult;

/**
 * Hierarchical state machine. Events are queued and handled one at a time on the machine's own
 * thread; the innermost active state that has a transition for an event takes it.
 */
public class StateMachine {
    final String name;
    final Region top;
    /**
     * Bound to the looper of the thread started in the constructor, so queued events run one after
     * another in posting order.
     */
    final Handler handler;
    private boolean isActive = false;

    public StateMachine(String name) {
        this.name = name;
        this.top = new Region(this, null);
        HandlerThread thread = new HandlerThread("StateMachine(" + name + ")");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /** Starts the machine: enters the initial vertex of the top region. */
    public synchronized void active() {
        if (isActive) {
            return;
        }
        isActive = true;
        top.enterInitial(new Object[0]);
    }

    /** Queues an event; result (may be null) is told how it was handled. */
    public void issueEventAsync(final String event, final IIssueEventResult result, final Object... params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null varargs array becomes an empty one, so guards and effects never receive
                // null params.
                EIssueEventResult r = handle(event, (params != null) ? params : new Object[0]);
                if (result != null) {
                    result.callback(event, r);
                }
            }
        });
    }

    private synchronized EIssueEventResult handle(String event, Object[] params) {
        if (!isActive) {
            return EIssueEventResult.NOT_ACTIVE;
        }
        // Only the first match of the depth-first search fires, even when several active states
        // accept the event.
        State.Transition t = find(top, event, params);
        if (t == null) {
            return EIssueEventResult.UNHANDLED;
        }
        fire(t, params);
        return EIssueEventResult.HANDLED;
    }

    /** Innermost active state first. */
    private State.Transition find(Region region, String event, Object[] params) {
        State s = region.active;
        if (s == null) {
            return null;
        }
        // Nested regions come first, in list order: a transition of a deeper active state wins
        // over one of its owner.
        for (Region r : s.regions) {
            State.Transition t = find(r, event, params);
            if (t != null) {
                return t;
            }
        }
        for (State.Transition t : s.transitions) {
            // Timed transitions are skipped here and fire only through timeout. A null event never
            // matches, and the guard is given the state that owns the transition together with the
            // event params.
            if (t.timeout == null && event != null && event.equals(t.event)
                    && (t.guard == null || t.guard.callback(s, params))) {
                return t;
            }
        }
        return null;
    }

    /**
     * Fires a timed transition with empty params, then reports HANDLED, or UNHANDLED when the
     * guard refuses, to the transition's timeoutResult under the name state.name + ".timeout".
     */
    synchronized void timeout(State state, Runnable timer, State.Transition t) {
        if (!isActive || !state.hasTimer(timer)) {
            return; // the state was left: the timer is void
        }
        EIssueEventResult r = EIssueEventResult.UNHANDLED;
        Object[] params = new Object[0];
        if (t.guard == null || t.guard.callback(state, params)) {
            fire(t, params);
            r = EIssueEventResult.HANDLED;
        }
        if (t.timeoutResult != null) {
            t.timeoutResult.callback(state.name + ".timeout", r);
        }
    }

    private void fire(State.Transition t, Object[] params) {
        // Fixed effectParams on the transition replace the event params for the effect only; exit
        // and entry still receive the event params.
        Object[] effectParams = (t.effectParams != null) ? t.effectParams : params;
        if (t.target == null) {
            // internal transition
            if (t.effect != null) {
                t.effect.callback(t.source, effectParams);
            }
            return;
        }
        // Exit and entry start at the deepest region holding both ends, so a move between two
        // children of one composite state leaves the composite active.
        Region lca = commonRegion(t.source.region, t.target.region);
        lca.exitActive(params);
        if (t.effect != null) {
            t.effect.callback(t.source, effectParams);
        }
        enterPath(lca, t.target, params);
    }

    /** Deepest region holding both (directly or through nested states). */
    private static Region commonRegion(Region a, Region b) {
        while (a.depth() > b.depth()) {
            a = a.owner.region;
        }
        while (b.depth() > a.depth()) {
            b = b.owner.region;
        }
        while (a != b) {
            a = a.owner.region;
            b = b.owner.region;
        }
        return a;
    }

    /** Enters target from region from: the states between are entered, their other regions by default. */
    void enterPath(Region from, Vertex target, Object[] params) {
        List<State> path = new ArrayList<>();
        // Climbs from the target to from and inserts each owner at index 0, so the path lists the
        // outermost state first.
        for (Region r = target.region; r != from && r.owner != null; r = r.owner.region) {
            path.add(0, r.owner);
        }
        for (int i = 0; i < path.size(); i++) {
            State s = path.get(i);
            // next is the region the path goes through inside s; the other regions of s, the
            // orthogonal ones, start at their initial vertex.
            Region next = (i + 1 < path.size()) ? path.get(i + 1).region : target.region;
            s.enterOnly(params);
            for (Region r : s.regions) {
                if (r != next) {
                    r.enterInitial(params);
                }
            }
        }
        // The target is entered last, after all of its enclosing states.
        target.enter(params);
    }

    @Override
    public String toString() {
        return "StateMachine(" + name + ")";
    }
}
