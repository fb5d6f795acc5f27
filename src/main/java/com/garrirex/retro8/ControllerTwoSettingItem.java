/*
 * Settings tile that opens the Controller screen with "option" 2 and the currently chosen profile
 * name as "Profile".
 */
package com.garrirex.retro8;

import android.content.Intent;

class ControllerTwoSettingItem extends SettingItem
{
    final SettingsActivity activity;

    ControllerTwoSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        Intent intent = new Intent(activity, Controller.class);
        // This is the only difference from ControllerOneSettingItem, which sends 1.
        intent.putExtra("option", 2);
        intent.putExtra("Profile", activity.chosenProfile);
        activity.startActivity(intent);
    }
}
