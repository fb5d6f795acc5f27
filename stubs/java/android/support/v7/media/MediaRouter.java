// Stand-in for mediarouter-v7's MediaRouter. No route provider runs here, so the only route is the
// default one (this device's own screen); selecting a route tells the registered callbacks.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    private static MediaRouter instance;
    private final RouteInfo defaultRoute = new RouteInfo();
    private RouteInfo selectedRoute = defaultRoute;
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null)
            instance = new MediaRouter();
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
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
            c.onRouteUnselected(this, old);
            c.onRouteSelected(this, route);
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

    /** A route; the default route has no extras. */
    public static final class RouteInfo {
        public Bundle getExtras() {
            return null;
        }
    }

    /** A route provider (none runs here). */
    public static final class ProviderInfo {
    }
}
