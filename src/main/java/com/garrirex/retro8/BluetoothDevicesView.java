/*
 * Provides a list for picking a nearby smartphone. It first shows bonded devices of the smartphone
 * class, then starts discovery and appends newly found smartphones as broadcasts arrive. A tap
 * cancels discovery and passes the device to the subclass's onDeviceSelected. The receiver is
 * registered in the constructor, so the owner must call Finish to unregister it and stop scanning,
 * while Rescan starts another scan.
 */
package com.garrirex.retro8;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public abstract class BluetoothDevicesView extends ListView
        implements AdapterView.OnItemClickListener {

    /**
     * Adds a found device only if it is a smartphone and not already listed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The adapter was built over deviceList, so adding through it grows that same list
                // and keeps this duplicate check current; devices compare equal by address.
                if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART &&
                        !deviceList.contains(device)) {
                    devicesAdapter.add(device);
                }

                // Nothing to do when discovery is finished
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            }
        }
    };
    ArrayList<BluetoothDevice> deviceList;

    private BluetoothAdapter mBtAdapter;
    BluetoothDevicesAdapter devicesAdapter;

    public BluetoothDevicesView(Context context) {
        super(context);
        setOnItemClickListener(this);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        deviceList = new ArrayList<>();
        deviceList.addAll(pairedDevices);
        // Removing through the iterator filters the list in place without a concurrent
        // modification error.
        for (Iterator<BluetoothDevice> it = deviceList.iterator(); it.hasNext(); ) {
            BluetoothDevice dev = it.next();
            if (dev.getBluetoothClass().getDeviceClass() != BluetoothClass.Device.PHONE_SMART)
                it.remove();
        }
        devicesAdapter = new BluetoothDevicesAdapter(this.getContext(), R.layout.file_row, deviceList);
        setAdapter(devicesAdapter);

        // The same receiver is registered under two filters; Finish's single unregister removes
        // both registrations.
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Register for broadcasts when discovery has finished
        context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Results arrive later through the receiver, after the bonded devices are already shown.
        mBtAdapter.startDiscovery();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // Discovery is stopped before the device is handed on, so any connection that follows does
        // not compete with a scan.
        mBtAdapter.cancelDiscovery();
        onDeviceSelected(devicesAdapter.getItem(position));
    }

    abstract void onDeviceSelected(BluetoothDevice device);

    /**
     * Must be called before the view is dropped, or the receiver stays registered on the context.
     */
    public void Finish() {
        getContext().unregisterReceiver(mReceiver);
        mBtAdapter.cancelDiscovery();
    }

    public void Rescan() {
        mBtAdapter.startDiscovery();
    }

}
