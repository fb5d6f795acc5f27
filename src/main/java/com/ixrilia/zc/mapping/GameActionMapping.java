package com.ixrilia.zc.mapping;

public class GameActionMapping extends ButtonConfig {
    public final int gameAction;

    /**
     * Passes -1 as the third ButtonConfig argument; j becomes the game action.
     */
    public GameActionMapping(int i, String s, int j) {
        super(i, s, -1);
        gameAction = j;
    }
}
