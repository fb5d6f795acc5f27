/*
 * Turns a touch point into a direction code in the upper four bits, using a 3x3 grid whose
 * thresholds onLayout sets and both touch handlers read. Corner cells give diagonals, and the
 * centre cell gives no direction. The bounds stay zero until the first layout runs.
 */
package com.garrirex.retro8;

import android.content.Context;

final class dpad extends Connector
{
	/**
	 * Direction bits are 0x10 up, 0x20 down, 0x40 left and 0x80 right, and a diagonal ORs two of
	 * them: 0x10 | 0x40 = 0x50.
	 */
	static final int SNES_DIRECTIONAL_MASK = 0xF0;
	
	public dpad(Context context)
	{
		super(context);
		maskValue = SNES_DIRECTIONAL_MASK;
	}

	@Override
	final int getTouchDown(int eventX, int eventY, float eventPressure)
	{
		int returnValue;

		// Comparisons are strict, so a point exactly on a bound counts as the middle band or
		// column: with width 300, x = 100 is the centre column.
		if (eventY < topBound)
		{
			if (eventX < leftBound)
			{
				// Up + Left
				returnValue = 0x50;
				newButtonPressed();
			}
			else if (eventX > rightBound)
			{
				// Up + Right
				returnValue = 0x90;
				newButtonPressed();
			}
			else
			{
				// Up
				returnValue = 0x10;
				newButtonPressed();
			}
		}
		else if (eventY < bottomBound)
		{
			if (eventX < leftBound)
			{
				// Left
				returnValue = 0x40;
				newButtonPressed();
			}
			else if (eventX > rightBound)
			{
				// Right
				returnValue = 0x80;
				newButtonPressed();
			}
			else
			{
				// center
				returnValue = 0;
			}
		}
		else
		{
			if (eventX < leftBound)
			{
				// Down + Left
				returnValue = 0x60;
				newButtonPressed();
			}
			else if (eventX > rightBound)
			{
				// Down + Right
				returnValue = 0xA0;
				newButtonPressed();
			}
			else
			{
				// Down
				returnValue = 0x20;
				newButtonPressed();
			}
		}

		return returnValue;
	}

	@Override
	final int getTouchMove(int eventX, int eventY, float eventPressure, int currentValue)
	{
		// newButtonPressed fires only when the direction nibble actually changes, so sliding
		// within one cell does not repeat it.
		if (eventY < topBound)
		{
			if (eventX < leftBound)
			{
				// Up + Left
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x50)
				{
					newButtonPressed();
					// Only the directional nibble is replaced and the other bits are kept: 0x13
					// moving to Up+Left gives (0x13 & ~0xF0) | 0x50 = 0x53.
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x50;
				}
			}
			else if (eventX > rightBound)
			{
				// Up + Right
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x90)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x90;
				}
			}
			else
			{
				// Up
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x10)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x10;
				}
			}
		}
		else if (eventY < bottomBound)
		{
			if (eventX < leftBound)
			{
				// Left
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x40)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x40;
				}
			}
			else if (eventX > rightBound)
			{
				// Right
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x80)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x80;
				}
			}
			else
			{
				// center
			}
		}
		else
		{
			if (eventX < leftBound)
			{
				// Down + Left
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x60)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x60;
				}
			}
			else if (eventX > rightBound)
			{
				// Down + Right
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0xA0)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0xA0;
				}
			}
			else
			{
				// Down
				if ((currentValue & SNES_DIRECTIONAL_MASK) != 0x20)
				{
					newButtonPressed();
					return (currentValue & (~SNES_DIRECTIONAL_MASK)) | 0x20;
				}
			}
		}

		// Reached when the direction is unchanged or the finger is in the centre cell, so sliding
		// into the centre keeps the previous direction set.
		return currentValue;
	}
	
	@Override
	final void touchUp()
	{
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Splits the view into thirds: for width 300, leftBound is 100 and the shift doubles it to
		// give rightBound 200.
		leftBound = (right - left) / 3;
		rightBound = leftBound << 1;
		topBound = (bottom - top) / 3;
		bottomBound = topBound << 1;
	}

	int topBound, bottomBound, leftBound, rightBound;
}
