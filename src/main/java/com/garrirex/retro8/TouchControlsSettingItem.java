/*
 * Settings tile that toggles on-screen controls. A click flips the flag, saves it as
 * "screen_controls" and restarts SettingsActivity from its own intent, because getSettingItems
 * adds the layout editor and touch feedback tiles only while the controls are on.
 */
package com.garrirex.retro8;

import android.content.Intent;
import android.content.SharedPreferences;

class TouchControlsSettingItem extends SettingItem
{
    final SettingsActivity activity;
    final boolean screenControlsEnabled;
    boolean controlsOn;

    TouchControlsSettingItem(SettingsActivity activity, int iconResource, String title,
            boolean enabled)
    {
        super(iconResource, title);
        this.activity = activity;
        this.screenControlsEnabled = enabled;
        this.controlsOn = enabled;
    }

    @Override
    void onItemClick()
    {
        controlsOn ^= true;
        SharedPreferences.Editor editor = activity.selectedPref.edit();
        editor.putBoolean("screen_controls", controlsOn);
        editor.commit();
        Intent intent = activity.getIntent();
        // Zero transitions on both sides of finish, plus the no-animation flag, make the restart
        // look like an in-place refresh.
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }
}
