/*
 * Turbo button whose maskValue is 0x01, the lowest bit.
 */
package com.garrirex.retro8;

import android.content.Context;

final class turbo_a extends TurboButtonConnector
{
	public turbo_a(Context context)
	{
		super(context);
		maskValue = 0x01;
	}
}
