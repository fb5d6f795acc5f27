/*
 * Event for one joystick position, carrying x and y together with the minimum and maximum of each
 * axis. Only x and y are public. toString lists every field after the base controller id.
 */
package com.ixrilia.zc.event;

import com.ixrilia.controller.Controller;

public final class JoystickEvent extends ControllerEvent {
    private final int joystickId;
    public final int x;
    public final int y;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    public JoystickEvent(Controller c, int joystickId, int x, int y, int minX, int maxX, int minY, int maxY) {
        super(c);
        this.joystickId = joystickId;
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public final String toString() {
        // Prints minx and miny before maxx and maxy, which is not the constructor's argument
        // order.
        return super.toString() + " joystickID=" + this.joystickId +
           " x=" + this.x + " y=" + this.y + " minx=" + this.minX +
           " miny=" + this.minY + " maxx=" + this.maxX + " maxy=" +
           this.maxY;
    }
}
