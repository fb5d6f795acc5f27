package com.garrirex.retro8;

import android.content.Context;
import android.widget.ImageView;

abstract class Connector   extends ImageView {
    protected int maskValue;
    onNewButtonPressedEvent setOnNewButtonPressedHandlder = null;

    public Connector(Context context) {
        super(context);
    }

    abstract int getTouchDown(int x, int y, float pressure);
    abstract int getTouchMove(int x, int y, float pressure, int pointerIndex);
    abstract void touchUp();

    void newButtonPressed() {
        onNewButtonPressedEvent handler = this.setOnNewButtonPressedHandlder;
        if (handler != null)
            handler.newButtonPressed(this);
    }
    void setOnNewButtonPressed(onNewButtonPressedEvent newButtonPressedEvent) {
        this.setOnNewButtonPressedHandlder = newButtonPressedEvent;
    }

}
