package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$39 implements DialogInterface.OnDismissListener {
    final PlayGame this$0;

    PlayGame$39(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Once the dialog closes, cheats are applied first, then pause_network(false) resumes play.
     */
    public void onDismiss(DialogInterface dialog) {
        this.this$0.ApplyCheats();
        this.this$0.pause_network(false);
    }
}
