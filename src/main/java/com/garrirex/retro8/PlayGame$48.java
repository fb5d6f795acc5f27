package com.garrirex.retro8;

import android.content.Context;
import android.view.SurfaceHolder;

class PlayGame$48 extends SoftSurfaceView {
    final PlayGame this$0;

    PlayGame$48(PlayGame playgame, Context x0) {
        this.this$0 = playgame;
        super(x0);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // The PlayGame runnable's thread starts once, on the first surface change, and later
        // changes leave it running.
        if (this.this$0.thread == null) {
            this.this$0.thread = new Thread(this.this$0);
            this.this$0.thread.start();
        }
    }
}
