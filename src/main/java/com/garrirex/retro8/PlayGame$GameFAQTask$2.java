package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$GameFAQTask$2 implements DialogInterface.OnDismissListener {
    final PlayGame.GameFAQTask this$1;

    PlayGame$GameFAQTask$2(PlayGame.GameFAQTask this$1) {
        this.this$1 = this$1;
    }

    /**
     * Any dismissal of this dialog resumes through pause_network(false).
     */
    public void onDismiss(DialogInterface dialog) {
        this.this$1.this$0.pause_network(false);
    }
}
