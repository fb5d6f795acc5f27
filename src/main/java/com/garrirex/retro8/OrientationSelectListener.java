/*
 * Handles a pick in the orientation dialog: it logs the index, stores the matching string from
 * OrientationSettingItem.orientationValues as "orientation" in the selected profile, and closes
 * the dialog.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;

class OrientationSelectListener implements DialogInterface.OnClickListener
{
    final OrientationSettingItem osi;

    OrientationSelectListener(OrientationSettingItem osi)
    {
        this.osi = osi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        osi.activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Select")
            .setLabel("Orientation")
            .setValue(which).build());
        SharedPreferences.Editor editor = osi.activity.selectedPref.edit();
        // Relies on orientationValues being the array built for this dialog, trimmed or not, so
        // that indexes match the names shown.
        editor.putString("orientation", osi.orientationValues[which]);
        editor.commit();
        dialog.dismiss();
    }
}
