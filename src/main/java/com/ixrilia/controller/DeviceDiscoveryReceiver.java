/*
 * Handles Bluetooth discovery broadcasts and keeps the owner's foundDevices list free of entries
 * that share an address. A found device is kept only when BluetoothConnector.callVendor with
 * "getDeviceType" returns Integer 1. It then either replaces the entry with the same address or is
 * appended. The list belongs to the DeviceSearch passed in, and this receiver changes it directly.
 * A discovery-finished broadcast is only logged.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DeviceDiscoveryReceiver extends BroadcastReceiver {
    private DeviceSearch owner;

    DeviceDiscoveryReceiver(DeviceSearch owner) {
       this.owner = owner;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice remoteDevice;
        String deviceInfo;
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Integer.valueOf(1).equals(...) is false for a null result, so a device whose call
            // returns null is skipped rather than causing an exception.
            if (Integer.valueOf(1).equals(BluetoothConnector.callVendor(remoteDevice, "getDeviceType"))) {
                deviceInfo =
                    "Found device addr=" + remoteDevice.getAddress() +
                    " name=" + remoteDevice.getName() + " service=" +
                    BluetoothConnector.callVendor(remoteDevice, "getRemoteServicePaths");
                Log.i("SamsungLEDeviceSearch", deviceInfo);

                // Linear scan by address. On a match the loop breaks with i below the size, and
                // the check after the loop uses that to choose between replacing and adding.
                int i = 0;
                while (true) {
                    if (i >= owner.foundDevices.size()) {
                        break;
                    }
                    if (owner.foundDevices.get(i).getAddress().equals(remoteDevice.getAddress())) {
                        Log.i("SamsungLEDeviceSearch", "This device was already found");
                        // Replacing in place keeps the entry's position and stores the newest
                        // BluetoothDevice object for that address.
                        owner.foundDevices.set(i, remoteDevice);
                        break;
                    }
                    i++;
                }
                if (i >= owner.foundDevices.size()) {
                    Log.i("SamsungLEDeviceSearch", "Add to devicelist");
                    owner.foundDevices.add(remoteDevice);
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.i("SamsungLEDeviceSearch", "Discovery finished!");
        }
    }
}
