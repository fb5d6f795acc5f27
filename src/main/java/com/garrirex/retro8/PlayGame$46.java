package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

class PlayGame$46 implements DialogInterface.OnClickListener {
    final File val$fileToSend;
    final int val$setCoverArt;
    final int val$shareScreenshot;
    final int val$saveScreenshot;
    final PlayGame this$0;

    /**
     * Item indexes are passed in rather than fixed, so this handler matches whatever list was
     * built.
     */
    PlayGame$46(PlayGame playgame, int i, File file, int i2, int i3) {
        this.this$0 = playgame;
        this.val$shareScreenshot = i;
        this.val$fileToSend = file;
        this.val$setCoverArt = i2;
        this.val$saveScreenshot = i3;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == this.val$shareScreenshot) {
            // Share saves the file, then hands the returned intent to a chooser.
            this.this$0.startActivity(Intent.createChooser(this.this$0.saveScreenShotToFile(this.val$fileToSend, this.this$0.getApplicationContext()), this.this$0.getString(R.string.screen_shot)));
        } else if (which == this.val$setCoverArt) {
            // Cover art saves with true, sets result 13 for the caller and resumes; the other
            // options do not resume.
            this.this$0.saveScreenShotToFile(this.val$fileToSend, this.this$0.getApplicationContext(), true);
            this.this$0.setResult(13);
            this.this$0.pause_network(false);
        } else if (which == this.val$saveScreenshot) {
            this.this$0.saveScreenShotToFile(this.val$fileToSend, this.this$0.getApplicationContext());
        }
    }
}
