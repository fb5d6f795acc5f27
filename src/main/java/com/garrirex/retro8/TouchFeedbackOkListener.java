package com.garrirex.retro8;

import android.content.DialogInterface;

/**
 * Saves the slider's level, which keys or the d-pad change without a drag that saves it, and
 * closes the dialog.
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
        tfsi.activity.selectedPref.edit().putInt("vibratelevel", tfsi.vibrateLevel.getProgress()).commit();
        dialog.dismiss();
    }
}
