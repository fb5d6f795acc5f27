/*
 * Handles a pick in the screen-shape dialog. It stores the chosen shape in the portrait or
 * landscape layout of ScreenSizeSettingItem's loaded package, logs it, and writes the whole layout
 * map back as JSON under "Controls".
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

class ScreenSizeSelectListener implements DialogInterface.OnClickListener
{
    final ScreenSizeSettingItem ssi;
    final int orientation;

    ScreenSizeSelectListener(ScreenSizeSettingItem ssi, int orientation)
    {
        this.ssi = ssi;
        this.orientation = orientation;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // Shape numbers start at 1, so row 0 becomes type 1; setScreenSize subtracts 1 when it
        // preselects a row.
        which++;
        if(orientation == 0)
            ssi.screenLayoutPackage.portraitLayout.screenSizeType = which;
        else
            ssi.screenLayoutPackage.landscapeLayout.screenSizeType = which;
        ssi.activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Select")
            .setLabel("ScreenShape")
            .setValue(which).build());
            
        SharedPreferences.Editor editor = ssi.activity.defaultPref.edit();

        Gson gson = new Gson();
        // The edited package is the same object held in controllers, so serializing the map
        // includes the change.
        String newJson = gson.toJson(ssi.controllers);
        editor.putString(
            "Controls",
            newJson);
        editor.commit();
    }
}
