// Stand-in for leanback-v17's BackgroundManager: paints a drawable (or a plain colour) behind an
// activity's window. The app sets and reads its state directly, so that state is public here.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import java.util.WeakHashMap;

public final class BackgroundManager {
    /** Keeps the last background drawable from one activity to the next. */
    public static final class BackgroundContinuityService {
        public Drawable mDrawable;
    }

    private static final BackgroundContinuityService SERVICE = new BackgroundContinuityService();
    private static final WeakHashMap<Activity, BackgroundManager> INSTANCES = new WeakHashMap<>();

    public final BackgroundContinuityService mService = SERVICE;
    public boolean mAttached;
    public View mBgView;
    public int mBackgroundColor;
    public Drawable mBackgroundDrawable;
    public LayerDrawable mLayerDrawable;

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

    public Drawable getDefaultDrawable() {
        return new ColorDrawable(mBackgroundColor);
    }

    /** Shows the current background drawable, or the default one, on the attached view. */
    public void updateImmediate() {
        if (mAttached) {
            setDrawableInternal(mBackgroundDrawable != null ? mBackgroundDrawable : getDefaultDrawable());
        }
    }

    public void setDrawableInternal(Drawable drawable) {
        mLayerDrawable = new LayerDrawable(new Drawable[] {drawable});
        mBgView.setBackground(mLayerDrawable);
    }

    /** Drops the drawables; the view keeps what it shows until the next update. */
    public void release() {
        mLayerDrawable = null;
        mBackgroundDrawable = null;
    }
}
