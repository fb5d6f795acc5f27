package com.garrirex.retro8;

import android.content.Context;
import android.view.SurfaceHolder;

class PlayGame$47 extends OpenGLSurfaceView {
    final float val$gamma;
    final PlayGame this$0;

    PlayGame$47(PlayGame playgame, Context x0, GLShader x1, float f) {
        this.this$0 = playgame;
        this.val$gamma = f;
        super(x0, x1);
    }

    /**
     * Gamma is reapplied on every surface change, but the thread starts only on the first.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        ((OpenGLSurfaceView) this.this$0.surface).setGamma(this.val$gamma);
        // thread is never cleared here, so later surface changes start nothing new.
        if (this.this$0.thread == null) {
            this.this$0.thread = new Thread(this.this$0);
            this.this$0.thread.start();
        }
    }
}
