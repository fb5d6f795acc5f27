package com.ixrilia.zc.mapping;

public class GameActionMapping extends ButtonConfig {
    public final int gameAction;

    /**
     * Passes -1 as the third ButtonConfig argument, the key code.
     */
    public GameActionMapping(int id, String name, int gameAction) {
        super(id, name, -1);
        this.gameAction = gameAction;
    }
}
