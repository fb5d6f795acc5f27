/*
 * Base for UI states whose work finishes on another thread. Worker code reports progress through
 * setStatus and completion through setDone. A StatusListener attached with setListener receives
 * those calls, and on attach it is replayed the current status and, if the work is done, onReady.
 * All of these methods hold one lock, so attaching a listener cannot interleave with the done
 * signal. next moves to cancelState at any time, advanceToResult moves to resultState only after
 * done, and both detach the listener first.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.strings.ResourceStrings;

public abstract class AsyncState extends UiState {
    public volatile String status;
    UiState cancelState;
    UiState resultState;
    private volatile boolean done;
    private volatile StatusListener listener;
    private final Object lock = new Object();

    AsyncState(UiManager manager) {
        super(2, manager);
    }

    void setStatus(String status) {
        synchronized (lock) {
            this.status = status;
            StatusListener l = listener;
            if (l != null) {
                l.onStatusChanged(status);
            }
        }
    }

    final void setDone(boolean ok) {
        synchronized (lock) {
            this.done = ok;
            StatusListener l = listener;
            // setDone(false) clears the flag without notifying; only true fires onReady.
            if (l != null && ok) {
                l.onReady();
            }
        }
    }

    /**
     * Tells whether a next state is available.
     */
    public final boolean hasNext() {
        // Reads cancelState without taking the lock.
        return this.cancelState != null;
    }

    /**
     * Returns the next state.
     */
    public final UiState next() {
        synchronized (lock) {
            if (!hasNext()) {
                throw new IllegalStateException();
            }
            setListener(null);
            // The listener is cleared before the transition, so this state sends the outgoing
            // listener no further status.
            return manager.transition(this, cancelState);
        }
    }

    /**
     * Returns the state that follows once the work is done.
     * @return next state
     */
    public final UiState advanceToResult() {
        synchronized (lock) {
            if (!done) {
                throw new IllegalStateException();
            }
            setListener(null);
            return manager.transition(this, resultState);
        }
    }

    public final void setListener(StatusListener l) {
        synchronized (lock) {
            listener = l;
            if (l != null) {
                l.onStatusChanged(status);
                if (done) {
                    l.onReady();
                }
            }
        }
    }

    public static String getLabel() {
        return ResourceStrings.getInstance().format(17, null);
    }

}
