package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$6 implements DialogInterface.OnClickListener {
    final IconContextMenuAdapter val$adapter;
    final PlayGame this$0;

    PlayGame$6(PlayGame playgame, IconContextMenuAdapter iconContextMenuAdapter) {
        this.this$0 = playgame;
        this.val$adapter = iconContextMenuAdapter;
    }

    /**
     * Sends the chosen adapter item through onOptionsItemSelected, so this list and the options
     * menu share one handler.
     */
    public void onClick(DialogInterface dialog, int item) {
        this.this$0.onOptionsItemSelected(this.val$adapter.getItem(item));
    }
}
