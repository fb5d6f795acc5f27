// Stand-in for Google Cast's CastRemoteDisplayLocalService: a local service that shows its
// presentation on the presentation display of the cast device it was started for.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {
    /** Status code of a session that found no display to show on. */
    static final int STATUS_NO_DISPLAY = 13;
    private static CastRemoteDisplayLocalService instance;
    private static Callbacks callbacks;
    private static CastDevice device;

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
            String applicationId, CastDevice device, NotificationSettings notificationSettings, Callbacks callbacks) {
        CastRemoteDisplayLocalService.callbacks = callbacks;
        CastRemoteDisplayLocalService.device = device;
        // applicationId is ignored here, whereas Cast starts the receiver app with that id on the
        // device.
        context.startService(new Intent(context, serviceClass));
    }

    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    public static void stopService() {
        if (instance != null)
            instance.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Callbacks cb = callbacks;
        if (cb != null)
            cb.onServiceCreated(this);
        // Looks up a local display by the device id; Cast instead creates a virtual display
        // streamed to the device.
        Display display = device == null ? null : ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Integer.parseInt(device.getDeviceId()));
        if (display == null) {
            if (cb != null)
                cb.onRemoteDisplaySessionError(new Status(STATUS_NO_DISPLAY));
            stopSelf();
            return;
        }
        onCreatePresentation(display);
        if (cb != null)
            cb.onRemoteDisplaySessionStarted(this);
    }

    @Override
    public void onDestroy() {
        onDismissPresentation();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);
    }

    /** The stand-in posts no notification, so the settings hold nothing it reads. */
    public static final class NotificationSettings {
        public static final class Builder {
            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings();
            }
        }
    }
}
