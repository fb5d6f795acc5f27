/*
 * Software renderer that copies the native frame buffer into a bitmap and draws it onto a fixed
 * 256x224 surface.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

class SoftSurfaceView extends GameSurfaceView {
    protected Bitmap drawBitmap;

    public SoftSurfaceView(Context context) {
        super(context);
        // The holder buffer is fixed at 256x224 and the system scales it to the view; the bitmap
        // matches that size.
        this.sHolder.setFixedSize(256, 224);
        this.drawBitmap = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
    }

    @Override
    void drawFrame() {
        Canvas c = this.sHolder.lockCanvas();
        // lockCanvas returns null while the surface is not ready, and the frame is then skipped.
        if (c != null) {
            // The buffer must hold at least 256*224*4 = 229376 bytes for ARGB_8888, or
            // copyPixelsFromBuffer throws.
            this.drawBitmap.copyPixelsFromBuffer(NativeInterface.GetScreenBuffer());
            c.drawBitmap(this.drawBitmap, 0, 0, null);
            this.sHolder.unlockCanvasAndPost(c);
        }
    }

    @Override
    void drawPreview(Bitmap previewBitmap) {
        Canvas c = this.sHolder.lockCanvas();
        if (c != null) {
            c.drawBitmap(previewBitmap, 0, 0, null);
            this.sHolder.unlockCanvasAndPost(c);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
