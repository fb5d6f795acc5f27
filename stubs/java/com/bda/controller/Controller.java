// Stand-in for the MOGA SDK's Controller: only the members the app calls, plus deliver(), by which
// a test plays the pad's events to the listener as the MOGA service would. One instance per Context.
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.WeakHashMap;

public final class Controller {
    private static final WeakHashMap<Context, Controller> instances = new WeakHashMap<>();
    private final Context context;
    private boolean mIsBound;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // The binder goes unused here, unlike the MOGA SDK, whose pad events come from this bound
        // service; in this stub they reach the listener only through deliver().
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
            mIsBound = false;
        }
    };
    private ControllerListener listener;
    private Handler handler;
    private boolean paused;

    private Controller(Context context) {
        this.context = context;
    }

    public static synchronized Controller getInstance(Context context) {
        Controller c = instances.get(context);
        if (c == null) {
            c = new Controller(context);
            instances.put(context, c);
        }
        return c;
    }

    public boolean init() {
        if (!mIsBound) {
            mIsBound = context.bindService(new Intent(IControllerService.class.getName()), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return mIsBound;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void exit() {
        if (mIsBound) {
            context.unbindService(mServiceConnection);
            mIsBound = false;
        }
        listener = null;
        synchronized (Controller.class) {
            instances.remove(context);
        }
    }

    /** Posts one pad event (KeyEvent, MotionEvent or StateEvent) to the listener; false while paused or unset. */
    public boolean deliver(final Object event) {
        final ControllerListener l = listener;
        if (l == null || handler == null || paused) {
            return false;
        }
        return handler.post(new Runnable() {
            public void run() {
                if (event instanceof KeyEvent) {
                    l.onKeyEvent((KeyEvent) event);
                } else if (event instanceof MotionEvent) {
                    l.onMotionEvent((MotionEvent) event);
                } else {
                    l.onStateEvent((StateEvent) event);
                }
            }
        });
    }
}
