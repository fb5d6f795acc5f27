/*
 * Initial UI state, of type 0, with no work of its own.
 */
package com.ixrilia.zc.ui;

public final class StartState extends UiState {
    StartState(UiManager manager) {
        super(0, manager);
    }
}
