/*
 * Handles a pick in the accelerometer dialog: it reports the chosen index to the activity's
 * analytics tracker, stores that same index as the "accelerometer" int in the selected profile's
 * preferences, and closes the dialog.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;

class AccelerometerSelectListener implements DialogInterface.OnClickListener
{
    final AccelerometerSettingItem asi;

    AccelerometerSelectListener(AccelerometerSettingItem asi)
    {
        this.asi = asi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        asi.activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Select")
            .setLabel("Accelerometer")
            .setValue(which).build());
        SharedPreferences.Editor editor = asi.activity.selectedPref.edit();
        // The raw row position is what gets saved, so the row order in AccelerometerSettingItem
        // defines each stored number.
        editor.putInt("accelerometer", which);
        editor.commit();
        dialog.dismiss();
    }
}
