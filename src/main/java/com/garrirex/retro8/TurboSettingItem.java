/*
 * Settings tile whose dialog shows the current turbo speed as a bold number beside a slider;
 * TurboSeekListener keeps the number in step and saves the value.
 */
package com.garrirex.retro8;

import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class TurboSettingItem extends SettingItem
{
    /**
     * Speeds span 2 to 60. The slider covers 0 to 58 and minValue is added back, so progress 0
     * means speed 2.
     */
    private static final int minValue = 2;
    private static final int maxValue = 60;
    private SeekBar speed;
    final SettingsActivity activity;

    TurboSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog);
        alert.setIcon(android.R.drawable.ic_menu_preferences);
        alert.setTitle(R.string.turbo_speed);
        LinearLayout lay = new LinearLayout(activity);
        LinearLayout.LayoutParams llp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lay.setLayoutParams(llp);
        lay.setMinimumWidth(300);
        lay.setPadding(20, 20, 20, 20);
        TextView tv = new TextView(activity);
        tv.setTypeface(null, Typeface.BOLD);
        // An unset "fastforward" shows as 30, half of maxValue by integer division.
        tv.setText(Integer.toString(activity.selectedPref.getInt("fastforward", maxValue / 2)));

        tv.setPadding(0, 0, 20, 0);
        lay.addView(tv);
        speed = new SeekBar(activity);
        speed.setMax(maxValue - minValue);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        speed.setLayoutParams(lp);
        // The stored speed minus 2 gives the slider position, so 30 becomes 28. setProgress runs
        // before the listener is attached, so the label keeps the text set above.
        speed.setProgress(activity.selectedPref.getInt("fastforward", maxValue / 2) - minValue);
        speed.requestFocus();
        speed.setOnSeekBarChangeListener(new TurboSeekListener(this, tv));
        lay.addView(speed);

        alert.setView(lay);
        // OK only closes the dialog.
        alert.setPositiveButton(R.string.ok, null);
        alert.show();
    }
}
