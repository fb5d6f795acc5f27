/*
 * Obtains the process's Application object by reflection into android.app.ActivityThread, and uses
 * it to read preferences and files that belong to another installed package. getApplication caches
 * the result in a static field. On a thread with no Looper it posts MainThreadRunnable to the main
 * looper and blocks on a WaitFlag until that runnable has run initFromActivityThread; otherwise it
 * calls initFromActivityThread directly. getPrefInt and openStoredFile both go through
 * getApplication and createPackageContext, and they report failure with sentinel values rather
 * than exceptions.
 */
package com.ixrilia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public final class AppContextHolder {
    /**
     * Filled by initFromActivityThread and left null if the reflective lookup fails, so
     * getApplication may return null.
     */
    private static Application application;
    private static final String TAG = "a";

    public static final Application getApplication() {
        // Once the field is set, later calls return the cached instance without using either
        // thread path.
        if (application == null)
            if (Looper.myLooper() == null) {
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                WaitFlag flag = new WaitFlag();
                handler.post(new MainThreadRunnable(flag));
                // ready starts true and MainThreadRunnable clears it under this same monitor, so
                // the loop ends once the main thread has run the lookup; the 100 ms timeout
                // re-checks the flag even if a notify is missed.
                synchronized (flag) {
                    while (flag.ready)
                        try {
                            flag.wait(100L);
                        } catch (Exception e) {
                        }
                }    
            } else{
                initFromActivityThread();
            }
        return application;
    }

    /**
     * Calls ActivityThread.currentActivityThread() as a static method (invoke ignores the receiver
     * for static methods), then getApplication() on the returned object; any failure is only
     * logged and leaves application unchanged.
     */
    final static void initFromActivityThread() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread", new Class[0]).invoke(activityThreadClass, new Object[0]);
            Object app = activityThreadClass.getMethod("getApplication", new Class[0]).invoke(activityThread, new Object[0]);

            application = (Application) app;
        } catch (ExceptionInInitializerError e) {
            Log.e(TAG, e.toString());
        } catch (LinkageError e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    /**
     * Returns the int stored under pref in the other package's "preference" SharedPreferences. It
     * returns -1 when the key is absent, and -2 when the context or preferences cannot be
     * obtained, including when getApplication returns null.
     */
    public static int getPrefInt(String pref){
        try {
        Context ctx = getApplication().createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED);
        SharedPreferences shr = ctx.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return shr.getInt(pref, -1);
        }catch (Exception e)
        {Log.e(TAG, e.toString());}
        return -2;
    }
    

    /**
     * Opens a file from the other package's private files directory; returns null when the file
     * does not exist or when any step throws.
     */
    public static FileInputStream openStoredFile(String filename) {
        Context ctx = null;
        try {
            ctx = getApplication().createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED);
            File f = ctx.getFileStreamPath(filename);
            if (!f.exists())
            {
                    return null;
            }
            // openFileInput takes a bare name, so only the last path element of the resolved file
            // is passed.
            return ctx.openFileInput(f.getName());
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
        return null;
    }

    /**
     * Handshake object between getApplication and MainThreadRunnable; ready being true means the
     * main-thread lookup is still pending.
     */
    static final class WaitFlag {

        public boolean ready;

        public WaitFlag() {
            ready = true;
        }
    }

}
