// Stand-in for mediarouter-v7's MediaRouteButton: the cast button. A click lists the media router's
// routes in a dialog; picking one selects it (this device's own screen ends casting).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;

import java.util.List;

public class MediaRouteButton extends View {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoutes();
            }
        });
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    /**
     * Lists all routes, ignoring the selector, even while casting; mediarouter filters by selector
     * and offers a controller dialog instead when casting.
     */
    private void showRoutes() {
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = router.getRoutes();
        CharSequence[] names = new CharSequence[routes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = routes.get(i).getName();
        new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                router.selectRoute(routes.get(which));
            }
        }).show();
    }
}
