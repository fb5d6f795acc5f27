// Stand-in for the MOGA SDK's KeyEvent: a button press or release carrying an Android key code.
package com.bda.controller;

public class KeyEvent {
    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
