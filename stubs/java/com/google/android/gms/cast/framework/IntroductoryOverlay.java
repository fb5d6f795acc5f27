// Stand-in for the Cast framework's IntroductoryOverlay: the hint over the cast button. It draws
// nothing; removing it reports the dismissal.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

public final class IntroductoryOverlay {
    private final OnOverlayDismissedListener listener;

    IntroductoryOverlay(OnOverlayDismissedListener listener) {
        this.listener = listener;
    }

    /**
     * Draws nothing here, unlike the Cast framework, which shows the hint over the cast button
     * with the builder's title and colour.
     */
    public void show() {
    }

    public void remove() {
        if (listener != null)
            listener.onOverlayDismissed();
    }

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    public static final class Builder {
        private OnOverlayDismissedListener listener;

        public Builder(Activity activity, MenuItem menuItem) {
        }

        public Builder setTitleText(String title) {
            return this;
        }

        public Builder setOverlayColor(int colorResId) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(listener);
        }
    }
}
