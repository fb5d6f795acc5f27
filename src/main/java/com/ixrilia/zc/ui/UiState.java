/*
 * Base UI state with a type code, a label and its manager; execute does nothing unless a subclass
 * overrides it.
 */
package com.ixrilia.zc.ui;

public abstract class UiState {
    public String label = null;
    public int type;
    public UiManager manager;

    UiState(int type, UiManager manager) {
        this.type = type;
        this.manager = manager;
    }

    void execute() {}
}
