/*
 * Disconnect event that also records whether the disconnection was unexpected.
 */
package com.ixrilia.zc.event;

import com.ixrilia.controller.Controller;

public final class DisconnectEvent extends ControllerEvent {
    private final boolean wasUnexpected;

    public DisconnectEvent(Controller controller, boolean wasUnexpected) {
        super(controller);
        this.wasUnexpected = wasUnexpected;
    }
}
