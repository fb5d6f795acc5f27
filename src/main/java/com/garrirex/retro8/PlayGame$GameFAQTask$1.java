package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$GameFAQTask$1 implements DialogInterface.OnDismissListener {
    final PlayGame.GameFAQTask this$1;

    PlayGame$GameFAQTask$1(PlayGame.GameFAQTask this$1) {
        this.this$1 = this$1;
    }

    /**
     * Dismissing the dialog calls cancel(true) on gameFAQTask unless it is already cancelled.
     */
    public void onDismiss(DialogInterface dialog) {
        if (!this.this$1.this$0.gameFAQTask.isCancelled()) {
            this.this$1.this$0.gameFAQTask.cancel(true);
        }
    }
}
