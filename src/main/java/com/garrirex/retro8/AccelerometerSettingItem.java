/*
 * Settings tile that opens a single-choice dialog of accelerometer modes, preselects the value
 * stored under "accelerometer" in the selected profile (0 when unset) and hands picks to
 * AccelerometerSelectListener.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;

class AccelerometerSettingItem extends SettingItem
{
    final SettingsActivity activity;

    AccelerometerSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        int accelerometerValue = activity.selectedPref.getInt("accelerometer", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog);

        builder.setIcon(android.R.drawable.ic_menu_preferences);
        builder.setTitle(R.string.accelerometer);

        // Row order matters: row 0 is the "nothing" option and each row's position is the number
        // stored, so reordering the rows changes what saved values mean.
        builder.setSingleChoiceItems(new CharSequence[]
            {
                activity.getString(R.string.nothing), "Left/Right", "Left/Right/Up/Down",
                    "Left/Right Trigger"
            }, accelerometerValue, new AccelerometerSelectListener(this));
        builder.show();
    }
}
