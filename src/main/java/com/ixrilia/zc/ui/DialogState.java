/*
 * UI state of type 3 that shows a message, with a delay defaulting to 2000 and a next state;
 * getHelpText reads string 16.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.strings.ResourceStrings;

public final class DialogState extends UiState {
    public long delay = 2000;
    public String message;
    int type2;
    public UiState next;

    DialogState(UiManager manager) {
        super(3, manager);
    }

    public static String getHelpText() {
        return ResourceStrings.getInstance().format(16, null);
    }
}
