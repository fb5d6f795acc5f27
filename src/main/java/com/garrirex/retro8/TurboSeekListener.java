/*
 * Slider listener for turbo speed: it shows the speed in the label while the slider moves and
 * saves it as "fastforward" when a drag ends.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

class TurboSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final TextView label;
    final TurboSettingItem tsi;

    TurboSeekListener(TurboSettingItem tsi, TextView label)
    {
        this.tsi = tsi;
        this.label = label;
    }

    // The seek bar starts at the minimum turbo speed of 2
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        label.setText(Integer.toString(progress + 2));
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {}

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        SharedPreferences.Editor editor = tsi.activity.selectedPref.edit();
        // Adds the same offset of 2 back, so progress 28 is stored as 30; TurboSettingItem
        // subtracts it again.
        editor.putInt("fastforward", seekBar.getProgress() + 2);
        editor.commit();
    }
}
