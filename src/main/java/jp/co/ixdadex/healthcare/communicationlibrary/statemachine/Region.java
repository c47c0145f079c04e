/*
 * A region owns an ordered list of vertices and records its active state, which State.enterOnly
 * sets and State.exit clears. Entering a region enters its first vertex, and exiting it delegates
 * to the active state, which exits its own nested regions first. depth follows owner links up to
 * the top region.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;
import java.util.List;

/**
 * A region holds vertices; the first vertex added is its initial vertex. At most one of its states
 * is active at a time.
 */
public class Region {
    final StateMachine machine;
    /** State owning this region, null for the machine's top region. */
    final State owner;
    final List<Vertex> vertices = new ArrayList<>();
    State active = null;

    Region(StateMachine machine, State owner) {
        this.machine = machine;
        this.owner = owner;
    }

    void addVertex(Vertex v) {
        vertices.add(v);
    }

    /** Default entry: the initial vertex. */
    void enterInitial(Object[] params) {
        if (!vertices.isEmpty()) {
            vertices.get(0).enter(params);
        }
    }

    /** Exits the active state (its own regions first). */
    void exitActive(Object[] params) {
        if (active != null) {
            State s = active;
            s.exit(params);
        }
    }

    /** Depth of this region: 0 for the top region. */
    int depth() {
        // Example: a region added to a state of the top region has depth 1.
        return (owner == null) ? 0 : owner.region.depth() + 1;
    }
}
