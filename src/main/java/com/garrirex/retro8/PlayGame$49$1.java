package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$49$1 implements DialogInterface.OnClickListener {
    final PlayGame$49 this$1;

    PlayGame$49$1(PlayGame$49 this$1) {
        this.this$1 = this$1;
    }

    /**
     * OK on the save-state message resumes through pause_network(false).
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.pause_network(false);
    }
}
