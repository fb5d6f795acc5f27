// Stand-in for mediarouter-v7's MediaRouteActionProvider: puts a MediaRouteButton in the action bar.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /**
     * Accepts null and updates no button already made, unlike mediarouter, which does both checks.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        MediaRouteButton button = new MediaRouteButton(getContext());
        button.setRouteSelector(selector);
        return button;
    }
}
