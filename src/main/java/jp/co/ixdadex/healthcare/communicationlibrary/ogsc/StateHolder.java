/*
 * Keeps a session's state under a lock and announces each setState to its observers, synchronously
 * on the caller's thread, with old and new state in a Bundle; get and set are plain aliases.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Observable;

/**
 * Holds the current state of a session and tells its observers about every transition with a
 * Bundle holding "oldState" and "newState". Setting the same state again is a transition too.
 *
 * @param <T> state type
 */
public class StateHolder<T extends Parcelable> extends Observable {
    private T state;

    public StateHolder(T initialState) {
        this.state = initialState;
    }

    public synchronized T getState() {
        return state;
    }

    public void setState(T newState) {
        T oldState;
        synchronized (this) {
            oldState = state;
            state = newState;
        }
        Bundle transition = new Bundle();
        transition.putParcelable("oldState", oldState);
        transition.putParcelable("newState", newState);
        // setChanged is required because Observable notifies only after it; observers run outside
        // the lock, so they may call getState or setState again.
        setChanged();
        notifyObservers(transition);
    }

    public T get() {
        return getState();
    }

    public void set(T newState) {
        setState(newState);
    }
}
