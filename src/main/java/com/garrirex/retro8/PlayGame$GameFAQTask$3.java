package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$GameFAQTask$3 implements DialogInterface.OnClickListener {
    final PlayGame.GameFAQTask this$1;

    PlayGame$GameFAQTask$3(PlayGame.GameFAQTask this$1) {
        this.this$1 = this$1;
    }

    /**
     * Pressing the button resumes through pause_network(false).
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.pause_network(false);
    }
}
