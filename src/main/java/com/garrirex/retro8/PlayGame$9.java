package com.garrirex.retro8;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PlayGame$9 implements PopupMenu.OnMenuItemClickListener {
    final PlayGame this$0;

    PlayGame$9(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Popup items go through the same handler as the options menu.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return this.this$0.onOptionsItemSelected(item);
    }
}
