// Stand-in for mediarouter-v7's MediaRouteButton: the cast button. With only the default route
// there is nothing to choose, so it is a plain view that keeps its selector.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }
}
