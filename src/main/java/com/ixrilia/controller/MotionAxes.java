/*
 * Reads MotionEvent axis constants by reflection when the class loads, so the code also loads
 * below HONEYCOMB_MR1, where those fields are missing. On such a platform, or when a lookup fails,
 * the constant is 0.
 */
package com.ixrilia.controller;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Field;

final class MotionAxes {

	private static int readAxis(String name) {
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			try {
				Field field = MotionEvent.class.getField(name);
				result = field.getInt(null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}

	static final int AXIS_X = readAxis("AXIS_X");

	static final int AXIS_Y = readAxis("AXIS_Y");

	static final int AXIS_Z = readAxis("AXIS_Z");

	static final int AXIS_RZ = readAxis("AXIS_RZ");

	static final int AXIS_HAT_X = readAxis("AXIS_HAT_X");

	static final int AXIS_HAT_Y = readAxis("AXIS_HAT_Y");

	static final int AXIS_LTRIGGER = readAxis("AXIS_LTRIGGER");

	static final int AXIS_RTRIGGER = readAxis("AXIS_RTRIGGER");
}
