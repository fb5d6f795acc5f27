/*
 * Confirms a controller reset for the chosen profile. It logs the event, removes stored bindings
 * from that profile's preferences, and writes fresh defaults through Settings, using either the
 * Xperia set or the standard set. It then commits and tells the Settings instance to reset its
 * controller state.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;

class ResetControllerConfirmListener implements DialogInterface.OnClickListener
{
    final ResetControllerSettingItem rcsi;

    ResetControllerConfirmListener(ResetControllerSettingItem rcsi)
    {
        this.rcsi = rcsi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        rcsi.activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Reset")
            .setLabel("SettingsActivity").build());
        
        SharedPreferences prefs = rcsi.activity.getSharedPreferences(rcsi.activity.chosenProfile,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each of these fixed keys is removed whether or not it exists.
        editor.remove("upleft");
        editor.remove("upright");
        editor.remove("downleft");
        editor.remove("downright");
        editor.remove("s1");
        editor.remove("s2");
        editor.remove("s3");
        editor.remove("l1");
        editor.remove("l2");
        editor.remove("l3");
        editor.remove("turbo");
        editor.remove("menu");
        editor.remove("nothing");
        // For each key label, the entry named by that label plus "2" is removed; for example, a
        // label L is stored under L2.
        for(int i = 0; i < ControllerKeys.KeyLabelList.length; i++)
            editor.remove(ControllerKeys.KeyLabelList[i] + "2");
        // Any key containing ":" is removed too. getAll reads saved values, not pending edits, so
        // keys already removed above may show up here again without harm.
        for(String name: prefs.getAll().keySet())
        {
            if(name.contains(":"))
                editor.remove(name);
        }
        // The defaults are put after the removals in the same editor, so the single commit leaves
        // the default values in place.
        if(Settings.isXperia())
        {
            Settings.setupXperiaKeys(editor);
        }
        else
        {
            Settings.setupDefaultKeys(editor);
        }
        editor.commit();
        // Called only after the commit has written the new values.
        Settings.getInstance(rcsi.activity).resetController();
    }
}
