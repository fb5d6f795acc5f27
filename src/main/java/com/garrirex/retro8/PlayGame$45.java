package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$45 implements DialogInterface.OnCancelListener {
    final PlayGame this$0;

    PlayGame$45(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Cancelling the dialog resumes through pause_network(false).
     */
    public void onCancel(DialogInterface dialog) {
        this.this$0.pause_network(false);
    }
}
