package com.ixrilia.zc.event;

import com.ixrilia.controller.Controller;

public final class ButtonEvent extends ControllerEvent {
    private final int buttonId;
    public final int gameAction;

    public ButtonEvent(Controller c, int buttonId) {
        super(c);
        this.buttonId = buttonId;
        // gameAction is resolved once, at construction. buttonId must be a valid index into
        // c.table.ids or this throws.
        this.gameAction = c.table.ids[buttonId];
    }

    public final String toString() {
        return super.toString() + " buttonId=" + this.buttonId +
             " gameAction=" + this.gameAction;
    }
}
