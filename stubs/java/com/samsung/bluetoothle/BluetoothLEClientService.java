// Stand-in for the Samsung Bluetooth LE SDK's BluetoothLEClientService: a client service named by
// its UUID (only the constructor is called).
package com.samsung.bluetoothle;

public class BluetoothLEClientService {
    final String uuid;

    public BluetoothLEClientService(String uuid) {
        this.uuid = uuid;
    }
}
