/*
 * Reacts to the detach broadcasts HidDevice registers for by giving the shared disconnect task
 * five retries and running it at once.
 */
package com.ixrilia.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DetachReceiver extends BroadcastReceiver 
{
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		Log.i(getClass().getSimpleName(), "onReceive:" + intent.getAction());
		HidDevice.disconnectTask.tryCount = 5;
		HidDevice.disconnectTask.run();
	}
}
