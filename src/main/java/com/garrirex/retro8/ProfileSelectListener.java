/*
 * Handles a pick in the profile list. In a game, it records the picked profile for the ROM in the
 * database, storing "Main" as null; outside a game, it saves the pick as "defaultprofile" in the
 * main preferences. Either way it then opens a new SettingsActivity for the picked profile and
 * finishes the current one with RESULT_CANCELED.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

class ProfileSelectListener implements DialogInterface.OnClickListener
{
    final ProfileSettingItem psi;

    ProfileSelectListener(ProfileSettingItem psi)
    {
        this.psi = psi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(psi.activity, SettingsActivity.class);
        String profileName = psi.profileNames[which];
        intent.putExtra("Profile", profileName);
        if(psi.ingame)
        {
            // InGame and RomId are carried over so the new screen stays in game mode;
            // SettingsActivity.onCreate honours the "Profile" extra only when InGame is true.
            intent.putExtra("InGame", true);
            intent.putExtra("RomId", psi.romId);
            // "Main" is written as null, which the toast reports as a switch to the default
            // profile rather than to a named one.
            if(profileName.equals("Main"))
            {
                if(SuperGNES.database.updateRomProfile(psi.romId, null))
                {
                    Toast.makeText(
                        psi.activity,
                        psi.activity.getString(R.string.game_profile_changed_to_default_profile),
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                if(SuperGNES.database.updateRomProfile(psi.romId, profileName))
                {
                    Toast.makeText(
                        psi.activity,
                        psi.activity.getString(R.string.game_profile_changed_to_) + " " + profileName,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // Outside a game, onCreate ignores the "Profile" extra and reads this value instead,
            // so it must be committed before the restart.
            SharedPreferences.Editor editor = psi.activity.defaultPref.edit();
            editor.putString("defaultprofile", profileName);
            editor.commit();
            Toast.makeText(psi.activity,
                psi.activity.getString(R.string.default_profile_changed_to_) + " " + profileName,
                Toast.LENGTH_LONG).show();
        }
        psi.activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Select")
            .setLabel("Profile").build());
        // The new screen is started before finish, so it takes this one's place.
        psi.activity.startActivityForResult(intent, SettingsActivity.ACTIVITY_REQUEST_ID);
        psi.activity.setResult(Activity.RESULT_CANCELED);
        psi.activity.finish();
    }
}
