/*
 * Builds a preference row with the normal title view above a seek bar and keeps the bar in step
 * with a stored int. onCreateView adds the bar under the shared progress id, onBindView finds it
 * by that id and loads max and value, and onProgressChanged saves a value only after the change
 * listener accepts it.
 */
package com.garrirex.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference with a seek bar below its title that stores an int (0 to android:max, default
 * 100) under its key and reports each new value to its change listener first.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The android-namespace max attribute is read as a raw int; with no AttributeSet or no
        // such attribute the bar's range is 0 to 100.
        max = attrs == null ? 100 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, the current field (0 before any load) is the fallback when nothing is
        // stored; otherwise the XML default is written at once so later reads find it.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(value);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar bar = new SeekBar(getContext());
        bar.setId(android.R.id.progress);
        layout.addView(bar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar bar = view.findViewById(android.R.id.progress);
        // Detaching first keeps setMax and setProgress from calling back into this preference
        // while the bar is configured for a new bind.
        bar.setOnSeekBarChangeListener(null);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setEnabled(isEnabled());
        bar.setOnSeekBarChangeListener(this);
    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && progress != value) {
            if (callChangeListener(progress)) {
                value = progress;
                persistInt(progress);
            } else {
                // A rejected value snaps the bar back to the stored one; that call reports
                // fromUser as false, so it is not handled a second time.
                bar.setProgress(value);
            }
        }
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
    }
}
