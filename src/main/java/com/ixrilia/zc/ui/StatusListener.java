package com.ixrilia.zc.ui;

/**
 * Callbacks may arrive on an AsyncState worker thread, while that state's lock is held.
 */
public interface StatusListener {
    /**
     * Status of the state changed
     */
    public void onStatusChanged(String status);
    /**
     * Called when the state is ready
     */
    public void onReady();
}
