/*
 * Fetches the default Bluetooth adapter on the main looper for BluetoothSearchProvider.getAdapter,
 * storing it in the shared static field before setting the flag that the polling thread watches.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;

final class AdapterInitTask implements Runnable 
{
	private AdapterReadyFlag holder;

    public final void run() 
    {
    	BluetoothSearchProvider.adapter = BluetoothAdapter.getDefaultAdapter();
    	holder.ready = true;
    }

    AdapterInitTask(AdapterReadyFlag f) 
    {
    	holder = f;
    }
}
