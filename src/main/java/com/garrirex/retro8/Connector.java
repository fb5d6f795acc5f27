/*
 * Base for on-screen input pieces drawn as images. Subclasses turn touch down, move and up into
 * int values, and can notify one listener of a new press.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.widget.ImageView;

abstract class Connector   extends ImageView {
    protected int maskValue;
    OnNewButtonPressedListener newButtonPressedHandler = null;

    public Connector(Context context) {
        super(context);
    }

    abstract int getTouchDown(int x, int y, float pressure);
    abstract int getTouchMove(int x, int y, float pressure, int currentValue);
    abstract void touchUp();

    void newButtonPressed() {
        // Reads the field once, so the check and the call use the same handler.
        OnNewButtonPressedListener handler = this.newButtonPressedHandler;
        if (handler != null)
            handler.newButtonPressed(this);
    }
    void setOnNewButtonPressed(OnNewButtonPressedListener newButtonPressedEvent) {
        this.newButtonPressedHandler = newButtonPressedEvent;
    }

}
