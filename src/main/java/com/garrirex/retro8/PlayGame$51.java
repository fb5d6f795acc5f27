package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$51 implements DialogInterface.OnClickListener {
    final PlayGame this$0;

    PlayGame$51(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Any button on this dialog resumes with pause(false).
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$0.pause(false);
    }
}
