/*
 * Settings tile, added only on devices with trackball navigation, whose dialog has an enable
 * checkbox and a sensitivity slider for the selected profile. Both widgets save through their own
 * listeners, and the slider is kept in a field so TrackballSeekListener can read its level.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class TrackballSettingItem extends SettingItem
{
    SeekBar trackSensitivity;
    final SettingsActivity activity;

    TrackballSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog);

        builder.setIcon(android.R.drawable.ic_menu_preferences);
        builder.setTitle(R.string.trackball);

        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(20, 20, 20, 20);

        CheckBox cb = new CheckBox(activity);
        // An unset "trackball" reads as enabled.
        cb.setChecked(activity.selectedPref.getBoolean("trackball", true));
        cb.setText(R.string.trackball_enabled);
        cb.setOnCheckedChangeListener(new TrackballCheckListener(this));
        lay.addView(cb);

        TextView tv = new TextView(activity);
        tv.setText(R.string.trackball_sensitivity);
        lay.addView(tv);

        trackSensitivity = new SeekBar(activity);
        // Sensitivity runs from 0 to 16; an unset value shows as 12.
        trackSensitivity.setMax(16);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        trackSensitivity.setLayoutParams(lp);
        trackSensitivity.setProgress(activity.selectedPref.getInt("sensitivity", 12));
        // Focus on the slider lets keys move it.
        trackSensitivity.requestFocus();
        trackSensitivity.setOnSeekBarChangeListener(new TrackballSeekListener(this));

        lay.addView(trackSensitivity);

        builder.setView(lay);
        // OK has no listener and only closes the dialog; saving is left to the two widget
        // listeners.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }
}
