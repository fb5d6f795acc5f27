/*
 * Turbo button whose maskValue is 0x02, the second bit.
 */
package com.garrirex.retro8;

import android.content.Context;

final class turbo_b extends TurboButtonConnector
{
	public turbo_b(Context context)
	{
		super(context);
		maskValue = 0x02;
	}
}
