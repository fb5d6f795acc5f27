/*
 * A list preference that stores its selected value as an int in shared preferences instead of as a
 * string. The list still works with strings, so each write parses the string to an int and each
 * read turns the stored int back into a string. Every entry value must therefore be a decimal
 * integer, or Integer.parseInt throws NumberFormatException.
 */
package com.garrirex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

@SuppressLint("NewApi")
public class IntListPreference  extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public IntListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntListPreference(Context context) {
		super(context);
	}
	
	@Override
	protected boolean persistString(final String Value) {
		return persistInt(Integer.parseInt(Value));
	}
	
	@Override
	protected String getPersistedString(final String Default) {
		return Integer.toString(Default != null 
				? getPersistedInt(Integer.parseInt(Default))
				: getPersistedInt(1));		
	}
}
