/*
 * Hold control: touch-down calls switchMode(true) on the hosting PlayGame context and release
 * calls switchMode(false). It returns 0, contributing no button bits.
 */
package com.garrirex.retro8;

import android.content.Context;

final class fastforward extends Connector
{
	public fastforward(Context context)
	{
		super(context);
	}

	@Override
	final int getTouchDown(int eventX, int eventY, float eventPressure)
	{
		((PlayGame)getContext()).switchMode(true);
		return 0;
	}

	@Override
	final void touchUp()
	{ 
		((PlayGame)getContext()).switchMode(false);
	}
	
	@Override
	final int getTouchMove(int eventX, int eventY, float eventPressure, int currentValue)
	{
		return currentValue;
	}
}
