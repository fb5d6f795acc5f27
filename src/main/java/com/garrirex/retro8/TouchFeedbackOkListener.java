package com.garrirex.retro8;

import android.content.DialogInterface;

/**
 * The slider has already saved the value, so OK only closes the dialog.
 */
class TouchFeedbackOkListener implements DialogInterface.OnClickListener
{
    final TouchFeedbackSettingItem tfsi;

    TouchFeedbackOkListener(TouchFeedbackSettingItem tfsi)
    {
        this.tfsi = tfsi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
