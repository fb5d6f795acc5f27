/*
 * A SimpleButtonConnector whose mask covers both bits, 0x1 and 0x2.
 */
package com.garrirex.retro8;

import android.content.Context;

final class combo_ab extends SimpleButtonConnector {
	public combo_ab(Context context) {
		super(context);
		maskValue = 0x3;
	}
}
