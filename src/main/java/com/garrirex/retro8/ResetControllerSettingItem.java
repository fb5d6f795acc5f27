/*
 * Settings tile that asks for confirmation before resetting controls. Reset runs
 * ResetControllerConfirmListener; Cancel has no listener.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;

class ResetControllerSettingItem extends SettingItem
{
    final SettingsActivity activity;

    ResetControllerSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog);
        builder.setPositiveButton(activity.getString(R.string.reset), new ResetControllerConfirmListener(this));
        // A null listener still dismisses the dialog when the button is pressed.
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.setTitle(activity.getString(R.string.reset_controls));
        builder.setMessage(activity.getString(R.string.confirm_controller_reset));
        builder.show();
    }
}
