// Stand-in for mediarouter-v7's MediaRouter. Its routes are the default one (this device's own screen)
// and one per cast device the Cast stand-in offers, with the CastDevice in the route's extras. Routes are
// looked up again on a discovery request, when the route list is read and when displays come or go.
// Callbacks hear of the cast routes only: the default route matches none of the app's cast selectors.
package android.support.v7.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    private static MediaRouter instance;
    private final Context context;
    private final RouteInfo defaultRoute = new RouteInfo(null, "This device", null);
    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter(Context context) {
        this.context = context;
        routes.add(defaultRoute);
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(
                new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                        updateRoutes();
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        updateRoutes();
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                    }
                }, new Handler(Looper.getMainLooper()));
    }

    /** One router per application. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new MediaRouter(app);
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
        if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0)
            updateRoutes();
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        updateRoutes();
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute)
            return;
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (Callback c : new ArrayList<>(callbacks)) {
            if (old != defaultRoute)
                c.onRouteUnselected(this, old);
            if (route != defaultRoute)
                c.onRouteSelected(this, route);
        }
    }

    /** Adds a route for each newly offered cast device and removes those of devices gone. */
    private void updateRoutes() {
        List<RouteInfo> found = new ArrayList<>();
        for (CastDevice device : CastDevice.getDevices(context)) {
            RouteInfo route = null;
            for (RouteInfo r : routes)
                if (device.getDeviceId().equals(r.id))
                    route = r;
            if (route == null) {
                Bundle extras = new Bundle();
                device.putInBundle(extras);
                route = new RouteInfo(device.getDeviceId(), device.getFriendlyName(), extras);
            }
            found.add(route);
        }
        for (RouteInfo route : new ArrayList<>(routes))
            if (route != defaultRoute && !found.contains(route)) {
                if (route == selectedRoute)
                    selectRoute(defaultRoute);
                routes.remove(route);
                for (Callback c : new ArrayList<>(callbacks))
                    c.onRouteRemoved(this, route);
            }
        for (RouteInfo route : found)
            if (!routes.contains(route)) {
                routes.add(route);
                for (Callback c : new ArrayList<>(callbacks))
                    c.onRouteAdded(this, route);
            }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }
    }

    /** A route; the default route has no id and no extras. */
    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;

        RouteInfo(String id, String name, Bundle extras) {
            this.id = id;
            this.name = name;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }
    }

    /** A route provider (the app only overrides the callback). */
    public static final class ProviderInfo {
    }
}
