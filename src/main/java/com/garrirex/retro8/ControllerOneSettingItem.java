/*
 * Settings tile that opens the Controller screen with "option" 1 and the currently chosen profile
 * name as "Profile".
 */
package com.garrirex.retro8;

import android.content.Intent;

class ControllerOneSettingItem extends SettingItem
{
    final SettingsActivity activity;

    ControllerOneSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        Intent intent = new Intent(activity, Controller.class);
        // ControllerTwoSettingItem does the same thing but sends 2 here.
        intent.putExtra("option", 1);
        intent.putExtra("Profile", activity.chosenProfile);
        activity.startActivity(intent);
    }
}
