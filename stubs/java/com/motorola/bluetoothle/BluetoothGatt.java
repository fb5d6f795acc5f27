// Stand-in for the Motorola Bluetooth LE add-on SDK's BluetoothGatt: only the members the Ixrilia
// library calls. There is no Motorola LE stack here, so no device offers GATT services and no
// GATT link can be made.
package com.motorola.bluetoothle;

import android.content.Context;

public class BluetoothGatt {
    public BluetoothGatt(Context context) {
    }

    /** Primary service UUIDs of the device; null when they cannot be read. */
    public String[] getGattPrimaryServices(String address) {
        return null;
    }

    public boolean connectGatt(String address, String serviceUuid, Object callback) {
        return false;
    }

    public void disconnectGatt(String address, String serviceUuid) {
    }
}
