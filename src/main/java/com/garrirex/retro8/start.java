/*
 * Simple button whose maskValue is 8, which is bit 0x08.
 */
package com.garrirex.retro8;

import android.content.Context;

final class start extends SimpleButtonConnector
{
	public start(Context context)
	{
		super(context);
		maskValue = 8;
	}
}
