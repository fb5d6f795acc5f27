package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.AbsoluteLayout;

class PlayGame$4 extends AbsoluteLayout {
    final PlayGame this$0;

    PlayGame$4(PlayGame playgame, Context x0) {
        this.this$0 = playgame;
        super(x0);
    }

    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int left2;
        super.onLayout(changed, left, top, right, bottom);
        int Width = right - left;
        int Height = bottom - top;
        // The surface can be null when layout runs, so there is nothing to place until it exists.
        if (this.this$0.surface != null) {
            this.this$0.surface.measure(Width, Height);
            LayoutParams surfaceLayout;
            // Orientation 1 is portrait: the surface is centred horizontally and its top comes
            // from screenlayout.screenPosition.y.
            if (this.getResources().getConfiguration().orientation == 1) {
                left2 = (Width - this.this$0.surface.getMeasuredWidth()) / 2;
                surfaceLayout = new LayoutParams(this.this$0.surface.getMeasuredWidth(), this.this$0.surface.getMeasuredHeight(), left2, this.this$0.screenlayout.screenPosition.y);
            } else {
                // Landscape centres on both axes, e.g. width 1280 and a surface 960 wide gives
                // left 160.
                left2 = (Width - this.this$0.surface.getMeasuredWidth()) / 2;
                surfaceLayout = new LayoutParams(this.this$0.surface.getMeasuredWidth(), this.this$0.surface.getMeasuredHeight(), left2, (Height - this.this$0.surface.getMeasuredHeight()) / 2);
            }
            this.this$0.surface.setLayoutParams(surfaceLayout);
        }
    }
}
