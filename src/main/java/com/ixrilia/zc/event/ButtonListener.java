/*
 * Callback for button press and release events from a controller.
 */
package com.ixrilia.zc.event;

public interface ButtonListener {
    public void buttonPressed(ButtonEvent event);

    public void buttonReleased(ButtonEvent event);
}
