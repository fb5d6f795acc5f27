package com.garrirex.retro8;

import android.view.View;

class PlayGame$WebViewDialog$3 implements View.OnClickListener {
    final PlayGame.WebViewDialog this$1;

    PlayGame$WebViewDialog$3(PlayGame.WebViewDialog this$1) {
        this.this$1 = this$1;
    }

    /**
     * The close button just dismisses the dialog.
     */
    public void onClick(View v) {
        this.this$1.dismiss();
    }
}
