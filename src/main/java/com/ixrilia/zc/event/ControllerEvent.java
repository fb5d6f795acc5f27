/*
 * Base event that holds the source controller; toString reports that controller's reportMode as
 * its id.
 */
package com.ixrilia.zc.event;

import com.ixrilia.controller.Controller;

public class ControllerEvent {
    private Controller controller;

    public ControllerEvent(Controller c) {
        this.controller = c;
    }

    public String toString() {
        return "controllerId=" + this.controller.reportMode;
    }
}
