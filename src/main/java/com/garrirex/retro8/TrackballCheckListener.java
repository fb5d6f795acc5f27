/*
 * Checkbox listener in the trackball dialog: every check change is saved at once as "trackball" in
 * the selected profile's preferences, so the dialog's OK button needs no listener for it.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class TrackballCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final TrackballSettingItem tsi;

    TrackballCheckListener(TrackballSettingItem tsi)
    {
        this.tsi = tsi;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        SharedPreferences.Editor editor = tsi.activity.selectedPref.edit();
        editor.putBoolean("trackball", isChecked);
        editor.commit();
    }
}
