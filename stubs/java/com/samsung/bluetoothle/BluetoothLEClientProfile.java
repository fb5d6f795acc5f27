// Stand-in for the Samsung Bluetooth LE SDK's BluetoothLEClientProfile: only the members the
// Ixrilia library calls. Without a Samsung LE stack no LE link can be made.
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

public class BluetoothLEClientProfile {
    private final ArrayList<BluetoothLEClientService> services = new ArrayList<>();
    private BluetoothDevice remote;

    public BluetoothLEClientProfile(Context context) {
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> list) {
        services.addAll(list);
    }

    public void setRemoteDevice(BluetoothDevice device) {
        remote = device;
    }

    /** Connects the registered services to the remote device; false here, as there is no LE link. */
    public boolean connectLEDevice(BluetoothDevice device) {
        return false;
    }
}
