/*
 * Create button of the new-profile dialog. It reads the name typed into
 * ProfileSettingItem.textArea and rejects a duplicate or a name that fails the pattern by showing
 * a toast and setting the stay-open flag. Otherwise it copies the current profile's preferences
 * under the new name. The new profile then becomes either the running game's profile or the global
 * default, and SettingsActivity restarts from its own intent while the old instance finishes with
 * RESULT_CANCELED.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NewProfileCreateListener implements DialogInterface.OnClickListener
{
    final NewProfileListener npl;
    final OpenAlertDialog dialog;

    NewProfileCreateListener(NewProfileListener npl, OpenAlertDialog dialog)
    {
        this.npl = npl;
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        String newProfileName = npl.psi.textArea.getText().toString();
        // The ^ and $ anchors make this a whole-string match; an empty name fails because + needs
        // at least one character.
        Pattern p = Pattern.compile("^[-A-z0-9 ,'_]+$");
        Matcher m = p.matcher(newProfileName);
        // The comparison is exact and case-sensitive. It runs before the pattern check, so a taken
        // name always gets the in-use message.
        for(String name: npl.psi.profileNames)
        {
            if(newProfileName.equals(name))
            {
                // The stay-open flag is set before returning so the dialog can remain for another
                // try.
                this.dialog.setStayOpen(true);
                Toast.makeText(npl.psi.activity, npl.psi.activity.getString(R.string.profile_name_already_in_use),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        if(!m.find())
        {
            this.dialog.setStayOpen(true);
            Toast.makeText(npl.psi.activity, npl.psi.activity.getString(R.string.invalid_profile_name),
                Toast.LENGTH_LONG).show();
            return;
        }
        this.dialog.setStayOpen(false);
        this.dialog.dismiss();
        Settings prefmanager = Settings.getInstance(npl.psi.activity);
        // The new profile starts as a copy of the profile being edited, so its settings begin
        // identical.
        prefmanager.copyPreference(npl.psi.activity.chosenProfile,
                newProfileName);
        // The screen's own intent is reused; the extras put below decide which profile the
        // restarted screen opens.
        Intent i = npl.psi.activity.getIntent();

        if(npl.psi.ingame)
        {
            i.putExtra("Profile", newProfileName);
            i.putExtra("RomId", npl.psi.romId);
            // The database result only decides whether the toast appears; the restart happens
            // either way.
            if(SuperGNES.database.updateRomProfile(npl.psi.romId, newProfileName))
            {
                Toast.makeText(
                    npl.psi.activity,
                    npl.psi.activity.getString(R.string.game_profile_changed_to_)
                    +" "+newProfileName,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            SharedPreferences defaultPref = prefmanager.getPreference("Main");
            SharedPreferences.Editor editor = defaultPref.edit();
            editor.putString("defaultprofile", newProfileName);
            editor.commit();
            Toast.makeText(npl.psi.activity,
                npl.psi.activity.getString(R.string.default_profile_changed_to_)+" "+newProfileName,
                Toast.LENGTH_LONG).show();
        }
        npl.psi.activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Add")
            .setLabel("Profile").build());
        npl.psi.activity.startActivityForResult(i, SettingsActivity.ACTIVITY_REQUEST_ID);
        // RESULT_CANCELED goes to whatever started this instance, which is being replaced.
        npl.psi.activity.setResult(Activity.RESULT_CANCELED);
        npl.psi.activity.finish();
    }
}
