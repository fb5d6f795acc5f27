/*
 * Slider listener in the trackball dialog. The sensitivity is saved as "sensitivity" only when a
 * drag ends, read from TrackballSettingItem.trackSensitivity; progress changes during the drag
 * store nothing.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;
import android.widget.SeekBar;

class TrackballSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final TrackballSettingItem tsi;

    TrackballSeekListener(TrackballSettingItem tsi)
    {
        this.tsi = tsi;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {}

    public void onStartTrackingTouch(SeekBar seekBar)
    {}

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        SharedPreferences.Editor editor = tsi.activity.selectedPref.edit();
        editor.putInt("sensitivity", tsi.trackSensitivity.getProgress());
        editor.commit();
    }
}
