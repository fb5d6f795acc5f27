/*
 * Settings tile that opens the GooglePlayServicesSettings screen. Unlike the controller and layout
 * tiles, it passes no profile or other extras.
 */
package com.garrirex.retro8;

import android.content.Intent;

class GooglePlayGamesSettingItem extends SettingItem
{
    final SettingsActivity activity;

    GooglePlayGamesSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        activity.startActivity(new Intent(activity, GooglePlayServicesSettings.class));
    }
}
