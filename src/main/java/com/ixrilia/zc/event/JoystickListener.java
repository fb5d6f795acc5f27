package com.ixrilia.zc.event;

/**
 * Receives joystick moves, each with the axis bounds in force at the time.
 */
public interface JoystickListener {
    public void joystickMoved(JoystickEvent event);
}
