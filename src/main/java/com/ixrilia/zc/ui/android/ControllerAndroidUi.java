/*
 * Drives the UiManager's state machine through Android dialogs. startConnectFlow() creates the
 * manager on first use, moves its pending state, stores itself in the static current and starts
 * Host; Host.onCreate then records itself as host and shows the pending state. show() swaps in one
 * dialog per state, and clicks, async readiness and timed messages feed the next state back into
 * show(). Callbacks check that manager.pending is still their own state, so events from a state
 * already left are dropped.
 */
package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixrilia.controller.AppGlobals;
import com.ixrilia.controller.Controller;
import com.ixrilia.controller.PreferenceConnectorStorage;
import com.ixrilia.zc.ui.AsyncState;
import com.ixrilia.zc.ui.DialogState;
import com.ixrilia.zc.ui.SelectionState;
import com.ixrilia.zc.ui.StatusListener;
import com.ixrilia.zc.ui.UiManager;
import com.ixrilia.zc.ui.UiState;

/**
 * Shows the pending state of the controller's UiManager in its own activity over the caller's: a
 * list for a selection, a progress dialog for async work, a message for a dialog state. The start
 * state closes it.
 */
public final class ControllerAndroidUi {
    private final Activity activity;
    private final Controller controller;
    /**
     * Bound to the main looper, so listener callbacks update dialogs on the main thread whichever
     * thread calls them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by startConnectFlow() and kept for later flows.
     */
    private UiManager manager;
    /**
     * The one dialog on screen; show() dismisses it before building the next.
     */
    private Dialog dialog;
    /**
     * Set in Host.onCreate; show() needs it, so it only works once Host exists.
     */
    private Activity host;
    /**
     * Static link that lets Host find the flow; it is set before Host is started.
     */
    static ControllerAndroidUi current;

    /** Hosts the flow of the current ControllerAndroidUi; the caller pauses while it shows. */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            if (current == null) { // the process was restarted: no flow to show
                finish();
                return;
            }
            // Registers this activity as the place where dialogs are built, then renders whatever
            // state is pending at that moment.
            current.host = this;
            current.show(current.manager.pending);
        }
    }

    public ControllerAndroidUi(Activity activity, Controller controller) {
        this.activity = activity;
        this.controller = controller;
    }

    /**
     * Starts the connect flow unless the pad is connected or a flow is showing: auto-connect to
     * the remembered pad when enabled, otherwise the scan menu.
     */
    public void startConnectFlow() {
        // Set on every call; the connections fall back to this activity's Application when
        // AppContextHolder has none.
        AppGlobals.activity = activity;
        if (manager == null) {
            manager = UiManager.forController(controller, PreferenceConnectorStorage.getInstance(activity.getApplicationContext()));
        }
        if (controller.isConnected() || manager.pending.type != 0) {
            return;
        }
        // The transition runs before Host starts, so Host.onCreate finds the new pending state.
        manager.transition(manager.pending, manager.hasDevice() && manager.isEnabled() ? manager.getAutoConnectState() : manager.getScanState());
        // Assigned before startActivity, because Host reads it in onCreate.
        current = this;
        activity.startActivity(new Intent(activity, Host.class));
    }

    private void go(UiState from, UiState to) {
        show(manager.transition(from, to));
    }

    private void show(final UiState state) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // A finishing host gets no new dialog, though the old one is still dismissed.
        if (host.isFinishing()) {
            return;
        }
        switch (state.type) {
            case 1: {
                final SelectionState selection = (SelectionState) state;
                // Not cancelable, so leaving the list takes a pick; each pick asks the manager to
                // move from this selection to that item's state.
                dialog = new AlertDialog.Builder(host).setTitle(selection.label).setCancelable(false)
                        .setItems(selection.labels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                go(selection, selection.getItem(which));
                            }
                        }).show();
                break;
            }
            case 2: {
                final AsyncState async = (AsyncState) state;
                final ProgressDialog progress = new ProgressDialog(host);
                progress.setTitle(async.label);
                progress.setMessage(async.status);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                // The negative button exists only when the state has a next step; a click that
                // arrives after the state was replaced does nothing.
                if (async.hasNext()) {
                    progress.setButton(DialogInterface.BUTTON_NEGATIVE, AsyncState.getLabel(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            if (manager.pending == async) {
                                show(async.next());
                            }
                        }
                    });
                }
                dialog = progress;
                progress.show();
                // Both callbacks are posted to the main handler. onReady shows the result only if
                // this async state is still pending, so a replaced state cannot overwrite the
                // current screen.
                async.setListener(new StatusListener() {
                    public void onStatusChanged(final String status) {
                        handler.post(new Runnable() {
                            public void run() {
                                progress.setMessage(status);
                            }
                        });
                    }

                    public void onReady() {
                        handler.post(new Runnable() {
                            public void run() {
                                if (manager.pending == async) {
                                    show(async.advanceToResult());
                                }
                            }
                        });
                    }
                });
                break;
            }
            case 3: {
                final DialogState message = (DialogState) state;
                AlertDialog.Builder builder = new AlertDialog.Builder(host).setTitle(message.label)
                        .setMessage(message.message).setCancelable(false);
                // A negative delay waits for the button. Otherwise the message moves on by itself
                // after delay milliseconds, for example 2000 for two seconds, unless another state
                // has taken over.
                if (message.delay < 0) {
                    builder.setPositiveButton(DialogState.getHelpText(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            go(message, message.next);
                        }
                    });
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (manager.pending == message) {
                                go(message, message.next);
                            }
                        }
                    }, message.delay);
                }
                dialog = builder.show();
                break;
            }
            // Any other type ends the flow by finishing Host; the old dialog was already dismissed
            // above.
            default:
                host.finish();
                break;
        }
    }
}
