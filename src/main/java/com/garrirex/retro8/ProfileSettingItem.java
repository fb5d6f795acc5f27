/*
 * Settings tile that opens the profile dialog. The dialog has a single-choice list of profile
 * names with the chosen one marked, a New button, a Remove button unless the chosen profile is
 * "Main", and OK. The tile holds what the profile listeners read: the names, whether the screen
 * was opened in a game, the ROM id and the new-name field.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;

class ProfileSettingItem extends SettingItem
{
    final SettingsActivity activity;
    final String[] profileNames;
    final boolean ingame;
    final String romId;
    /**
     * Set by NewProfileListener when it builds the new-profile dialog, and read by
     * NewProfileCreateListener.
     */
    EditText textArea;

    ProfileSettingItem(SettingsActivity activity, int iconResource, String title,
            String[] profileNames,
            boolean ingame,
            String romId)
    {
        super(iconResource, title);
        this.activity = activity;
        this.profileNames = profileNames;
        this.ingame = ingame;
        this.romId = romId;
    }

    @Override
    void onItemClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog);
        int index = 0;
        // When the chosen profile is not listed, index ends at profileNames.length, for example 3
        // for three names.
        for(index = 0; index < profileNames.length; index++)
            if(profileNames[index].equals(activity.chosenProfile))
                break;
        builder.setSingleChoiceItems(profileNames,
            index,
            new ProfileSelectListener(this));
        if(ingame)
            builder.setTitle(R.string.select_game_settings_profile);
        else
            builder.setTitle(R.string.select_global_settings_profile);
        builder.setNegativeButton(activity.getString(R.string.new_profile), new NewProfileListener(this));

         // "Main" cannot be removed, so its dialog has no Remove button.
         if(!activity.chosenProfile.equals("Main"))
            builder.setNeutralButton(activity.getString(R.string.remove_profile),
                                     new RemoveProfileListener(this));
        // OK only closes the dialog; a pick in the list has already acted.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }


}
