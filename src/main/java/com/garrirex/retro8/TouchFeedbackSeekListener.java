/*
 * Slider listener for touch feedback: each progress change vibrates as a preview, and lifting the
 * finger saves the level as "vibratelevel" in the selected profile.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;
import android.widget.SeekBar;

class TouchFeedbackSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final TouchFeedbackSettingItem tfsi;

    TouchFeedbackSeekListener(TouchFeedbackSettingItem tfsi)
    {
        this.tfsi = tfsi;
    }

    /**
     * Preview lasts progress << 3 ms, so level 5 gives 40 ms; level 0 does not vibrate.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (progress != 0)
            tfsi.vibrator.vibrate(progress << 3);
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {}

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // The level is read through TouchFeedbackSettingItem.vibrateLevel, the same slider this
        // listener is attached to.
        SharedPreferences.Editor editor = tfsi.activity.selectedPref.edit();
        editor.putInt("vibratelevel", tfsi.vibrateLevel.getProgress());
        editor.commit();
    }
}
