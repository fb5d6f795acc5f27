// Stand-in for leanback-v17's BackgroundManager: paints a drawable (or a plain colour) behind an
// activity's window.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.Window;

import java.util.WeakHashMap;

public final class BackgroundManager {
    /** The last background drawable, kept from one activity to the next. */
    private static Drawable lastDrawable;
    private static final WeakHashMap<Activity, BackgroundManager> INSTANCES = new WeakHashMap<>();

    private View bgView;
    private LayerDrawable layerDrawable;

    private BackgroundManager() {
    }

    public static BackgroundManager getInstance(Activity activity) {
        BackgroundManager manager = INSTANCES.get(activity);
        if (manager == null) {
            manager = new BackgroundManager();
            INSTANCES.put(activity, manager);
        }
        return manager;
    }

    /** Paints behind the window, starting with a copy of the last background. */
    public void attach(Window window) {
        if (bgView != null)
            throw new IllegalStateException("Already attached to " + bgView);
        bgView = window.getDecorView();
        show(lastDrawable == null ? null : lastDrawable.getConstantState().newDrawable().mutate());
    }

    /** Keeps the drawable; it is shown at once only while a background is shown. */
    public void setDrawable(Drawable drawable) {
        lastDrawable = drawable;
        if (layerDrawable != null)
            show(drawable);
    }

    private void show(Drawable drawable) {
        layerDrawable = new LayerDrawable(new Drawable[] {drawable != null ? drawable : new ColorDrawable(Color.TRANSPARENT)});
        bgView.setBackground(layerDrawable);
    }

    /** Drops the shown layer; the view keeps what it shows until the next update. */
    public void release() {
        layerDrawable = null;
    }
}
