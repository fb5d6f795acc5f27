package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$5 implements DialogInterface.OnCancelListener {
    final PlayGame this$0;

    PlayGame$5(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Cancelling this dialog resumes through pause_network(false).
     */
    public void onCancel(DialogInterface dialog) {
        this.this$0.pause_network(false);
    }
}
