/*
 * Handles the orientation question in the screen-size flow: it closes the dialog and passes the
 * row index to setScreenSize. Index 0 edits the portrait layout and any other index the landscape
 * one.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

class ScreenOrientationChoiceListener implements DialogInterface.OnClickListener
{
    final ScreenSizeSettingItem ssi;

    ScreenOrientationChoiceListener(ScreenSizeSettingItem ssi)
    {
        this.ssi = ssi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        ssi.setScreenSize(which);
    }
}
