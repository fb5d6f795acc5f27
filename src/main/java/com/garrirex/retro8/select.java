/*
 * Simple button whose maskValue is 4, which is bit 0x04.
 */
package com.garrirex.retro8;

import android.content.Context;

final class select extends SimpleButtonConnector
{
	public select(Context context)
	{
		super(context);
		maskValue = 4;
	}
}
