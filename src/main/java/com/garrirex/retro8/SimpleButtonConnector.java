/*
 * A connector whose touch-down registers a new press and returns its mask, while moves keep the
 * current input and release does nothing.
 */
package com.garrirex.retro8;

import android.content.Context;

class SimpleButtonConnector extends Connector {
	public SimpleButtonConnector(Context context) {
		super(context);
	}

	@Override
	int getTouchDown(int x, int y, float size) {
		newButtonPressed();
		return maskValue;
	}

	@Override
	int getTouchMove(int x, int y, float size, int inputState) {
		return inputState;
	}

	@Override
	void touchUp() {

	}
}
