/*
 * An AlertDialog whose dismiss is ignored while stayOpen is true, so it stays on screen until
 * stayOpen is cleared.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.support.v7.app.AlertDialog;

class OpenAlertDialog extends AlertDialog {
	private boolean stayOpen = false;
	
	public OpenAlertDialog(Context context) {
		super(context, R.style.Theme_Retro8_Dialog);
	}

	@Override
	public void dismiss() {
		if (stayOpen == false) {
			super.dismiss();
		}
	}

	public void setStayOpen(boolean leaveOpen) {
		this.stayOpen = leaveOpen;
	}
}
