package com.garrirex.retro8;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Deletes the current profile's preferences file and clears the default if it pointed there. It
 * also tells the database, then relaunches the screen.
 */
class RemoveProfileConfirmListener implements DialogInterface.OnClickListener
{
    final RemoveProfileListener rpl;

    RemoveProfileConfirmListener(RemoveProfileListener rpl)
    {
        this.rpl = rpl;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Profile preferences sit as <name>.xml in shared_prefs beside the files directory,
        // reached here by a relative path.
        File dir = new File(rpl.psi.activity.getFilesDir(), "../shared_prefs/"+
            rpl.psi.activity.chosenProfile+".xml");
        dir.delete();
        SharedPreferences defaultPref =
            rpl.psi.activity.getSharedPreferences("Main", Context.MODE_PRIVATE);
        String defaultProfile = defaultPref.getString("defaultprofile", null);
        // A removed default falls back to "Main", so onCreate never loads the deleted profile as
        // the default.
        if(rpl.psi.activity.chosenProfile.equals(defaultProfile))
        {
            SharedPreferences.Editor editor = defaultPref.edit();
            editor.putString("defaultprofile", "Main");
            editor.commit();
        }
        SuperGNES.database.removeProfile(rpl.psi.activity.chosenProfile);
        // Relaunch so the profile list is read again. The removed name is dropped from the intent,
        // so a screen opened in a game shows the default profile the game now uses.
        rpl.psi.activity.getIntent().removeExtra("Profile");
        rpl.psi.activity.startActivityForResult(rpl.psi.activity.getIntent(),
            SettingsActivity.ACTIVITY_REQUEST_ID);
        rpl.psi.activity.setResult(Activity.RESULT_CANCELED);
        rpl.psi.activity.finish();
    }
}
