package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$41 implements DialogInterface.OnDismissListener {
    final PlayGame this$0;

    PlayGame$41(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Clears the reference so later code sees no open dialog.
     */
    public void onDismiss(DialogInterface dialog) {
        this.this$0.dialog = null;
    }
}
