package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$49$2 implements DialogInterface.OnDismissListener {
    final PlayGame$49 this$1;

    PlayGame$49$2(PlayGame$49 this$1) {
        this.this$1 = this$1;
    }

    /**
     * Dismissing this error dialog ends the activity.
     */
    public void onDismiss(DialogInterface arg0) {
        this.this$1.this$0.finish();
    }
}
