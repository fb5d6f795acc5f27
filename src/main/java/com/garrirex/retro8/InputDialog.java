/*
 * Lets an alert dialog pass generic motion events, such as joystick input, to a listener. The
 * Builder's createInputDialog builds an InputDialog and copies the builder's title, message,
 * buttons and views into it by reflection on support-library internals, then makes it cancelable
 * by back press and outside touch.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class InputDialog extends AlertDialog {
	private OnGenericMotionListener genericMotionListener;

	public InputDialog(Context context) {
		super(context, R.style.Theme_Retro8_Dialog);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (genericMotionListener != null)
			return genericMotionListener.dispatchGenericMotionEvent(event);

		return false;
	}

	public void setOnGenericMotionListener(OnGenericMotionListener listener) {
		genericMotionListener = listener;
	}

	interface OnGenericMotionListener {
		boolean dispatchGenericMotionEvent(MotionEvent event);
	}

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context, int styleId) {
			super(context, styleId);
		}

		public InputDialog createInputDialog() {
			// If any reflective step fails, the exception is swallowed and the dialog is returned
			// without the builder's settings.
			InputDialog dialog = new InputDialog(getContext());
			// Apply the builder's parameters to the dialog's alert controller via reflection
			try {
				Class<?> cA = Class.forName("android.support.v7.app.AlertController");
				Class<?> cPA = Class.forName("android.support.v7.app.AlertController$AlertParams");

				Field fP = AlertDialog.Builder.class
						.getDeclaredField("P");
				fP.setAccessible(true);
				Object oP = fP.get(this);
				Field fmAlert = AlertDialog.class.getDeclaredField("mAlert");
				fmAlert.setAccessible(true);
				Object oAlert = fmAlert.get(dialog);
				Method meApply = cPA.getMethod("apply", cA);
				// Builder.P holds the collected parameters and mAlert is the dialog's controller;
				// calling AlertParams.apply on them does what Builder.create does for a plain
				// AlertDialog.
				meApply.invoke(oP, oAlert);
			} catch (Exception e) {
			}
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
	}
}
