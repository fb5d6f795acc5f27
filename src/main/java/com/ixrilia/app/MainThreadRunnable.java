/*
 * Runs the ActivityThread lookup on the main looper for AppContextHolder.getApplication, then
 * releases the waiting thread by clearing the shared WaitFlag.
 */
package com.ixrilia.app;

final class MainThreadRunnable implements Runnable {

    private AppContextHolder.WaitFlag flag;

    MainThreadRunnable(AppContextHolder.WaitFlag flag) {
        this.flag = flag;
    }

    public final void run() {
        try {
            // Runs before the flag is cleared under the monitor, so the waiting thread sees the
            // stored application once it leaves its wait loop.
            AppContextHolder.initFromActivityThread();
            synchronized (flag) {
                try {
                    // Clearing ready and notifying under the flag's monitor ends the waiter's
                    // loop.
                    flag.ready = false;
                    flag.notify();
                } catch (Exception e) {
                }
            }
        } catch (Exception exp) {
        }
    }
}
