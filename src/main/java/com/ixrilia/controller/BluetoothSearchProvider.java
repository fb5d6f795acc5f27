/*
 * Supplies device search managers and connections for controllers over Bluetooth. getManager
 * chooses, once per provider instance, between a class loaded by name and AndroidDeviceSearch,
 * depending on whether the platform's Bluetooth classes expose a set of extra members.
 * createConnection tries three connection kinds in a fixed order for one name and URI. getAdapter
 * caches the default BluetoothAdapter in a static field, and fetches it on the main looper through
 * AdapterInitTask when the caller's thread has no Looper.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BluetoothSearchProvider 
implements ConnectionFactory
{

    public final ConnectionManager getManager() 
    {
        if (searcher == null)
        {
        	// choice becomes 1 only when all five reflective lookups below succeed; the first
        	// missing member leaves it at 0.
        	int choice = 0;
        	try {
				BluetoothAdapter.class.getDeclaredMethod("startLeDiscovery");
				BluetoothDevice.class.getDeclaredMethod("getDeviceType");
				BluetoothDevice.class.getDeclaredMethod("getRemoteServicePaths");
				BluetoothDevice.class.getDeclaredMethod("getUuids");
				BluetoothDevice.class.getDeclaredField("DEVICE_TYPE_LE");
				choice = 1;
			} catch (NoSuchMethodException e) {
			} catch (NoSuchFieldException e) {
			}catch (SecurityException e) {
			}
            // Without the five members AndroidDeviceSearch is used directly. With them, the named
            // class is tried, and any exception while loading, constructing or casting it falls
            // back to AndroidDeviceSearch, so searcher is set in every case.
            if(choice != 0)
            {
                try{
                Class searchClass = Class.forName("com.ixrilia.zc.y");
                if (searchClass != null) {
                	// The class must have a no-argument constructor and implement
                	// ConnectionManager, or the fallback below is taken.
                	searcher = (ConnectionManager) searchClass.getDeclaredConstructor().newInstance();
                    Log.i(TAG, "SamsungLEDeviceSearch created.");
                }
                }catch(Exception e)
                {
                	e.printStackTrace();
                	searcher = new AndroidDeviceSearch();
                }
            }
            else
            	searcher = new AndroidDeviceSearch();
        	
        }
        return searcher;
    }

    /**
     * Tries HidDevice, then BluetoothConnector, then BluetoothSppConnection, and returns the first
     * non-null result; returns null when all three decline or any of them throws.
     */
    public final Connection createConnection(String name, String uri) {
        Log.d(getClass().getSimpleName(), "getStreamConnector() name=" + name + " uri=" + uri);
        try {
            Connection hidDevice = HidDevice.createInstance(uri, name);
            if (hidDevice != null){
                return hidDevice;
            }
            Connection leConnection = BluetoothConnector.connect(uri, name);
            if (leConnection != null){
                return leConnection;
            }
            Connection sppConnection = BluetoothSppConnection.create(uri, name);
            if (sppConnection != null){
                return sppConnection;
            }
            Log.i(TAG, uri + " not found");
            return null;
        }
        catch (Exception exception) 
        {
            exception.printStackTrace();
        }
        return null;
    }

    static BluetoothAdapter getAdapter() 
    {
        // Returns the adapter already cached by an earlier call or by AdapterInitTask.
        BluetoothAdapter adp = adapter;
        if (adp != null) 
        {
            return adp;
        }
        if (Looper.myLooper() == null) 
        {
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            AdapterReadyFlag flag = new AdapterReadyFlag();
            handler.post(new AdapterInitTask(flag));
            // Polls every 10 ms up to 1000 times, about ten seconds, before giving up with a
            // "timeout" RuntimeException; an interrupt is rethrown wrapped in a RuntimeException.
            for (int counter = 1000; !flag.ready && counter-- > 0;) 
            {
                try 
                {
                    Thread.sleep(10L);
                }
                catch (InterruptedException exception) 
                {
                    throw new RuntimeException(exception);
                }
            }
            if (!flag.ready) 
            {
                throw new RuntimeException("timeout");
            }
        }
        else
        {
            // A thread that has a Looper fetches the adapter directly.
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    BluetoothSearchProvider() 
    {
    }

    /**
     * Created lazily by getManager and reused by later calls on the same provider.
     */
    private ConnectionManager searcher;
    /**
     * Shared by all instances and written by getAdapter or AdapterInitTask; getDefaultAdapter
     * yields null on a device without Bluetooth.
     */
    static BluetoothAdapter adapter;
    private static final String TAG;

    static 
    {
        TAG = "b";
    }
}
