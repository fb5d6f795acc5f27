/*
 * Settings tile whose dialog holds one slider for the touch-feedback vibration level. The slider
 * and the Vibrator are kept in fields so TouchFeedbackSeekListener can preview and save levels and
 * TouchFeedbackOkListener can save the final one.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

class TouchFeedbackSettingItem extends SettingItem
{
    SeekBar vibrateLevel;
    Vibrator vibrator;
    final SettingsActivity activity;

    TouchFeedbackSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        // With no stored level, the default 30 is passed to setProgress, which SeekBar clamps to
        // its maximum of 8.
        int vibratelevel = activity.selectedPref.getInt("vibratelevel", 30);
        vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);

        LinearLayout lay = new LinearLayout(activity);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lay.setLayoutParams(llp);
        lay.setMinimumWidth(300);
        lay.setPadding(20, 20, 20, 20);

        vibrateLevel = new SeekBar(activity);
        // Levels run from 0 to 8; with the listener's shift by 3, the longest preview is 64 ms.
        vibrateLevel.setMax(8);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        vibrateLevel.setLayoutParams(lp);
        // Progress is set before the listener is attached, so the initial value triggers no
        // preview vibration.
        vibrateLevel.setProgress(vibratelevel);
        // Focus on the slider lets keys and the d-pad move it.
        vibrateLevel.requestFocus();
        vibrateLevel.setOnSeekBarChangeListener(new TouchFeedbackSeekListener(this));
        lay.addView(vibrateLevel);

        new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
        .setIcon(android.R.drawable.ic_menu_preferences)
        .setTitle(R.string.touch_feedback)
        .setView(lay)
        .setPositiveButton(android.R.string.ok, new TouchFeedbackOkListener(this))
        .show();
    }
}
