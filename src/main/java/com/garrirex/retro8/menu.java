/*
 * Calls newButtonPressed on every touch-down but reports no button bits: down returns 0, a move
 * keeps the value, and release does nothing.
 */
package com.garrirex.retro8;

import android.content.Context;

final class menu extends Connector
{
	public menu(Context context)
	{
		super(context);
	}

	@Override
	final int getTouchDown(int eventX, int eventY, float eventPressure)
	{
		newButtonPressed();
		return 0;
	}

	@Override
	final void touchUp()
	{

	}
	
	@Override
	final int getTouchMove(int eventX, int eventY, float eventPressure, int currentValue)
	{
		return currentValue;
	}
}
