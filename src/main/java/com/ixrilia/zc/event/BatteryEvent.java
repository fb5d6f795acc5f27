/*
 * Event carrying a controller's battery level, its maximum, a status code and a charging value,
 * all stored exactly as passed.
 */
package com.ixrilia.zc.event;

import com.ixrilia.controller.Controller;

public final class BatteryEvent extends ControllerEvent {
    private final int level;
    private final int maxLevel;
    private final int status;
    private final int charging;

    public BatteryEvent(Controller c, int level, int maxLevel, int status, int charging) {
        super(c);
        this.level = level;
        this.maxLevel = maxLevel;
        this.status = status;
        this.charging = charging;
    }
}
