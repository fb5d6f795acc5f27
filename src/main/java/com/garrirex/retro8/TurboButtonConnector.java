/*
 * Turbo button input: a touch registers a new press through newButtonPressed and reports the
 * button's mask, a move keeps the current state, and each OnFrame call flips the mask bits in the
 * button state.
 */
package com.garrirex.retro8;

import android.content.Context;

class TurboButtonConnector extends Connector {
    public TurboButtonConnector(Context context) {
        super(context);
    }

    @Override
    int getTouchDown(int x, int y, float pressed) {
        newButtonPressed();
        return maskValue;
    }

    @Override
    void touchUp() {
    }

    @Override
    int getTouchMove(int x, int y, float pressed, int wState) {
        // Sliding a finger over the button leaves the button state as it is.
        return wState;
    }

    int OnFrame(int curButtons){
        // Flips the mask bits: with mask 0b0100, state 0b0110 becomes 0b0010, and the next call
        // turns 0b0010 back into 0b0110.
        if((maskValue & curButtons) == maskValue)
            return (curButtons & ~maskValue);
        else
            return (curButtons | maskValue);
    }
}
