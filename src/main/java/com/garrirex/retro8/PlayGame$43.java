package com.garrirex.retro8;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

class PlayGame$43 implements TextView.OnEditorActionListener {
    /**
     * Set on the first Done and never reset, so the add button is clicked at most once.
     */
    boolean pressed;
    final Button val$addButton;
    final PlayGame this$0;

    PlayGame$43(PlayGame playgame, Button button) {
        this.this$0 = playgame;
        this.val$addButton = button;
        this.pressed = false;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action (6) triggers the add button; every other action is passed on.
        if (actionId != 6 || this.pressed) {
            return false;
        }
        this.pressed = true;
        this.val$addButton.performClick();
        return true;
    }
}
