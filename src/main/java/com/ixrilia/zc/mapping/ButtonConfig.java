package com.ixrilia.zc.mapping;

/**
 * One button of a profile: its button code, label and the Android key code that presses it.
 */
public class ButtonConfig {
    public final int id;
    public final String name;
    public final int keyCode;

    public ButtonConfig(int id, String name, int keyCode) {
        this.id = id;
        this.name = name;
        this.keyCode = keyCode;
    }
}
