package com.garrirex.retro8;

import android.widget.PopupMenu;

class PlayGame$8 implements PopupMenu.OnDismissListener {
    final PlayGame this$0;

    PlayGame$8(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Forwards popup dismissal to onOptionsMenuClosed, so both menu kinds clean up alike.
     */
    public void onDismiss(PopupMenu menu) {
        this.this$0.onOptionsMenuClosed(menu.getMenu());
    }
}
