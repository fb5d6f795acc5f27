/*
 * A UI state that runs its connection work on a background thread and picks the state that follows
 * it. UiManager.transition calls execute on the calling thread, which sets a fallback resultState
 * and starts a thread that runs run on this same object. run does the blocking work and may
 * replace resultState with a success dialog, the device list or an error dialog. It calls
 * setDone(true) in a finally block, so advanceToResult becomes legal once run ends. Only a mode-3
 * instance gets a cancelState, which is the manager's shared mode-0 stopper.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.strings.ResourceStrings;
import com.ixrilia.controller.Connection;
import com.ixrilia.controller.ConnectionManager;
import com.ixrilia.controller.Controller;

import java.io.IOException;
import java.util.Vector;

/**
 * One class runs four jobs chosen by mode. 0 stops the searcher and waits for it, 1 connects to
 * device, 2 disconnects, 3 runs the searcher and checks what it found.
 */
final class DeviceSearchState extends AsyncState implements Runnable {
    /**
     * Device to connect to in mode 1; UiManager.getSelectState sets it before the state is
     * entered.
     */
    Connection device;
    /**
     * State that the mode-1 error dialogs lead back to.
     */
    UiState previous;
    // Name of the worker threads
    private static final String TAG = "com.ixrilia.zc.ui.e";
    /**
     * Fixed at construction; it selects the branch in both execute and run.
     */
    private int mode;

    public DeviceSearchState(UiManager manager, int mode) {
        super(manager);
        this.mode = mode;
        // Modes 0 to 2 need no cancel path, so they return here with cancelState null and hasNext
        // false.
        if (mode == 0 || mode == 1 || mode == 2) {
            return;
        }
        if (mode != 3) {
            throw new IllegalStateException();
        }
        // The stopper is created lazily and shared. Building it with mode 0 returns early, so this
        // does not recurse.
        if (this.manager.stopSearchState == null) {
            this.manager.stopSearchState = new DeviceSearchState(this.manager, 0);
        }
        this.cancelState = this.manager.stopSearchState;
    }

    /**
     * Each mode sets label, the first status and a default resultState, clears done, then starts
     * a worker. run() may replace resultState before it sets done.
     */
    protected final void execute() {
        switch (mode) {
            case 0:

                // After the searcher stops, manager.enabled picks the start state, otherwise the
                // scan state. run never replaces this choice.
                if (manager.enabled) {
                    resultState = manager.getStartState();
                } else {
                    resultState = manager.getScanState();
                }
                this.label = ResourceStrings.getInstance().format(0, null);
                super.setStatus(ResourceStrings.getInstance().format(8, null));
                // done is cleared before the thread starts, so a reused instance cannot be
                // advanced on the true left by its last run.
                setDone(false);
                new Thread(this, TAG).start();
                break;
            case 1:
                setDone(false);
                label = ResourceStrings.getInstance().getString(0);
                // device must be assigned, as getSelectState does, before entering mode 1.
                // Otherwise getName throws NullPointerException.
                super.setStatus(ResourceStrings.getInstance().format(10, new String[]{device.getName()}));
                // The fallback result is a generic error dialog leading back to previous. run
                // overwrites it on success or on a caught SecurityException or IOException.
                resultState = manager.errorWith(null, previous);
                (new Thread(this, TAG)).start();
                break;
            case 2: {
                setDone(false);
                label = ResourceStrings.getInstance().getString(0);
                // The device being disconnected is the one remembered by getDevice; its name fills
                // status message 13.
                Connection controller = this.manager.getDevice();
                super.setStatus(ResourceStrings.getInstance().format(13, new String[]{controller.getName()}));
                UiManager manager = this.manager;
                DialogState dialog = new DialogState(manager);
                dialog.delay = -1;
                dialog.type2 = 1;
                dialog.label = ResourceStrings.getInstance().getString(0);
                dialog.message = ResourceStrings.getInstance().getString(15);
                // The default result is a dialog leading to the pair state; run replaces it only
                // when the controller reports it is no longer connected.
                dialog.next = manager.getPairState();
                resultState = dialog;
                (new Thread(this, TAG)).start();

                break;
            }
            case 3: {
                setDone(false);
                label = ResourceStrings.getInstance().getString(0);
                super.setStatus(ResourceStrings.getInstance().getString(5));
                UiManager manager = this.manager;
                DialogState dialog = new DialogState(manager);
                dialog.delay = -1;
                dialog.type2 = 1;
                dialog.label = ResourceStrings.getInstance().getString(0);
                dialog.message = ResourceStrings.getInstance().getString(9);
                // The default result when nothing is found is a dialog leading back to the scan
                // state.
                dialog.next = manager.getScanState();

                resultState = dialog;
                (new Thread(this, TAG)).start();

                break;
            }
            default:
                throw new IllegalStateException();

        }


    }

    public final void run() {
        switch (mode) {
            case 0:
                try {
                    ConnectionManager searcher = manager.getSearcher();
                    // Closes the searcher, then polls isRunning every 250 ms until it stops. An
                    // interrupt is swallowed and polling continues.
                    searcher.close();
                    while (searcher.isRunning()) {
                        try {
                            Thread.sleep(250L);
                        } catch (InterruptedException ex) {
                        }
                    }
                } catch (Throwable all) {
                    System.err.println("Caught " + all.getClass().getName() + " while canceling device search :" + all.getMessage());
                    all.printStackTrace();
                } finally {
                    // done is set even if close throws, so the stopper can always be advanced
                    // afterwards.
                    setDone(true);
                }
                break;
            case 1:
                try {
                    Controller c = manager.controller;
                    try {
                        // manager.device is set before connect, which makes isSelecting true
                        // during and after the attempt.
                        this.manager.device = device;
                        // A SecurityException or IOException picks an error dialog but is not
                        // rethrown, so the isConnected check below still runs. Any other Throwable
                        // goes to the outer catch.
                        c.connect(device);
                    } catch (SecurityException security) {
                        resultState = manager.errorWith(security, previous);
                    } catch (IOException except) {
                        resultState = manager.errorWith(except, previous);
                    }
                    if (c.isConnected()) {
                        // On success the device is remembered. setDevice also sets deviceChanged
                        // if it had to switch auto-connect on.
                        manager.setDevice(device);

                        UiManager manager = this.manager;
                        DialogState dialog = new DialogState(manager);
                        dialog.delay = 2000;
                        dialog.type2 = 0;
                        dialog.label = ResourceStrings.getInstance().getString(0);
                        Connection device = manager.getDevice();
                        dialog.message = ResourceStrings.getInstance().format(11, new String[]{device.getName()});

                        // When deviceChanged is set, the 2000 ms connected dialog chains into a
                        // second dialog with message 21 before the start state. Otherwise it leads
                        // straight to the start state.
                        if (manager.deviceChanged) {
                            UiManager manager1 = this.manager;
                            DialogState dialog1 = new DialogState(manager1);
                            dialog1.delay = -1;
                            dialog1.type2 = 0;
                            dialog1.label = ResourceStrings.getInstance().getString(0);
                            dialog1.message = ResourceStrings.getInstance().getString(21);
                            dialog1.next = manager1.getStartState();
                            dialog.next = dialog1;

                        } else {
                            dialog.next = manager.getStartState();
                        }

                        resultState = dialog;
                    }
                } catch (Throwable all) {
                    System.err.println("Caught " + all.getClass().getName() + " while connecting :" + all.getMessage());
                    all.printStackTrace();
                    // An unexpected failure falls back to the generic error dialog and discards
                    // any dialog already chosen.
                    resultState = manager.errorWith(null, previous);
                } finally {
                    setDone(true);
                }

                break;
            case 2:
                try {
                    Controller c = manager.controller;
                    c.disconnect();
                    // If the controller still reports connected, resultState keeps the pair-state
                    // dialog set in execute.
                    if (!c.isConnected()) {
                        UiManager manager = this.manager;
                        DialogState dialog = new DialogState(manager);
                        dialog.delay = 2000;
                        dialog.type2 = 0;
                        dialog.label = ResourceStrings.getInstance().getString(0);
                        Connection device = manager.getDevice();
                        dialog.message = ResourceStrings.getInstance().format(14, new String[]{device.getName()});
                        dialog.next = manager.getScanState();
                        resultState = dialog;
                    }
                } catch (Throwable all) {
                    // Failures while disconnecting are only logged, and the result chosen so far
                    // stands.
                    System.err.println("Caught " + all.getClass().getName() + " while disconnecting :" + all.getMessage());
                    all.printStackTrace();
                } finally {
                    setDone(true);
                }

                break;
            case 3:
                try {
                    ConnectionManager searcher = manager.getSearcher();
                    try {
                        // The search runs before its connections are read.
                        searcher.start();
                        Vector<Connection> devices = searcher.getConnections();
                        // At least one found device leads to the device list state. None keeps the
                        // dialog from execute.
                        if (devices != null && devices.size() > 0) {
                            resultState = manager.getDeviceListState();
                        }
                    } catch (SecurityException security) {
                        // A SecurityException gets its own message through errorFrom, whose dialog
                        // leads back to the scan state.
                        resultState = manager.errorFrom(security);
                    }
                } catch (Throwable all) {
                    System.err.println("Caught " + all.getClass().getName() + " while searching for devices :" + all.getMessage());
                    all.printStackTrace();
                    resultState = manager.errorFrom(all);
                } finally {
                    setDone(true);
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Widens setStatus to public; the behaviour is unchanged.
     */
    @Override
    public final void setStatus(String status) {
        super.setStatus(status);
    }

}
