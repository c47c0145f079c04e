/*
 * Base of every node in a region: the constructor registers the new vertex with its region, so
 * constructing one is enough to add it.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * A node of a region: a {@link State} or a {@link ChoicePseudoState}.
 */
public abstract class Vertex {
    final String name;
    final Region region;

    Vertex(Region region, String name) {
        this.region = region;
        this.name = name;
        region.addVertex(this);
    }

    /** Enters this vertex (a choice passes straight on to one of its targets). */
    abstract void enter(Object[] params);

    @Override
    public String toString() {
        return name;
    }
}
