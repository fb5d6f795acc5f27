/*
 * Builds the list of controller connections in one synchronous pass. start() first turns bonded
 * Bluetooth devices into SPP connections, then adds HidDevice entries for Android input devices.
 * getConnections() returns the Vector that pass produced. Each start() swaps in a fresh Vector, so
 * a list handed out earlier is not touched again by this class. close() only logs.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Synchronous search: start() fills the list and returns, so isRunning() is true only while
 * start() is still inside the bonded-device loop. Bonded devices whose name starts with "Ixrilia"
 * become SPP connections. Gamepad, joystick and alphabetic-keyboard input devices become HidDevice
 * entries.
 */
class AndroidDeviceSearch implements ConnectionManager {
	
	Set<BluetoothDevice> discover = null;
	
	/**
	 * Null until the first start(), so getConnections() returns null before then.
	 */
	Vector<Connection> connections = null;

	BluetoothAdapter adapter = null;
	
	boolean running = false;
	
	public AndroidDeviceSearch() {
		super();
		// When this is null, start() skips the Bluetooth pass and lists only input devices.
		adapter = BluetoothSearchProvider.getAdapter();
	}

	@Override
	public void close() {
		Log.d("AndroidDeviceSearch", "close()");
	}

	@Override
	public void start() {
		android.util.Log.d("AndroidDeviceSearch","Attempting to discover devices");
		
		connections = new Vector<Connection>();
		
		if(adapter != null) {
			discover = adapter.getBondedDevices();
			
			Iterator<BluetoothDevice> it = discover.iterator();
			
			while (it.hasNext())
			{	
				// The flag is set inside the loop, so with no bonded devices it never becomes
				// true.
				running = true;
				
				BluetoothDevice d = it.next();
				String address = d.getAddress();
				String name = d.getName();
				Log.d("AndroidDeviceSearch", "friendlyName=" + name);
				if (name != null) {
					name = name.trim();
					if (name.length() <= 0) {
						name = null;
					}
				}
				// A null or blank name falls back to the address, so the "Ixrilia" prefix test
				// below never sees null.
				if (name == null) {
					name = address;
				}

				if(name.startsWith("Ixrilia")) {
		    		java.lang.String pairedUrl = address.toLowerCase();
		    		// Example: address "AA:BB:CC:DD:EE:FF" lowers to "aa:bb:cc:dd:ee:ff". toSppUrl
		    		// puts its 12 hex digits at index 8 onward, so substring(14, 20) picks the
		    		// last six, "ddeeff", and the name ends in "(DDEEFF)".
		    		String friendly = name + "(" + toSppUrl(pairedUrl).substring(14, 20).toUpperCase() +")";
					// When BluetoothConnector.connect returns null, a BluetoothSppConnection with
					// the same URL and name is listed instead, so each matching bonded device
					// appears once.
					Connection aNewDevice = BluetoothConnector.connect(toSppUrl(pairedUrl), friendly);
					if (aNewDevice == null) {
						aNewDevice = new BluetoothSppConnection(friendly, toSppUrl(pairedUrl));
					}
					connections.addElement(aNewDevice);
				}
			}
		}
		for (int deviceId : InputDeviceCompat.getDeviceIds()) {
			InputDeviceCompat inputDevice = InputDeviceCompat.getDevice(deviceId);
            if (inputDevice == null) {
            	Log.i("AndroidDeviceSearch", "InputDevice for id="+deviceId+" not found");
                continue;
            }
            int sources = inputDevice.getSources() & ~InputDeviceCompat.sourceClassMask;
            // Gamepad or joystick sources qualify unless the device also reports a touchscreen.
            // Below HONEYCOMB_MR1 this is false, and only the keyboard test can add the device.
            boolean ndkCompatible =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 &&
                ((InputDeviceCompat.sourceGamepad|InputDeviceCompat.sourceJoystick) & sources) != 0 &&
                (InputDeviceCompat.sourceTouchscreen & sources) == 0;
            
            if (ndkCompatible) {
            	String name = inputDevice.getName();
            	// Devices named "Ixrilia…" are left to the Bluetooth path above.
            	if (!name.startsWith("Ixrilia")) {
	 				// The HidDevice constructor throws IllegalArgumentException if the id is no
	 				// longer listed. The id is also appended to the display name, e.g. "Pad(3)".
	 				connections.add(new HidDevice(inputDevice.getId(), name + "(" + inputDevice.getId() + ")", "hid://gamepad/"));
            	}
            }
            else if((sources & InputDeviceCompat.sourceKeyboard) != 0 &&
            		inputDevice.getKeyboardType() == InputDeviceCompat.keyboardTypeAlphabetic) {
            	String name = inputDevice.getName();
            	if (!name.startsWith("Ixrilia")) {
	 				connections.add(new HidDevice(inputDevice.getId(), name + "(" + inputDevice.getId() + ")", "hid://keyboard/"));
            	}
            }
        }
		running = false;
		
	}
    
    /**
     * Builds an SPP URL from a colon-separated MAC address.
     */
    static String toSppUrl(final String mac)
    {
        // Expects the colon form "xx:xx:xx:xx:xx:xx": each append takes the two digits at offset
        // 0, 3, 6, 9, 12 or 15, dropping the colons. Input shorter than 17 characters throws
        // StringIndexOutOfBoundsException.
        StringBuffer macString = new StringBuffer();
        macString.append(mac.subSequence(0  + 0, 0  + 2));
        macString.append(mac.subSequence(3  + 0, 3  + 2));
        macString.append(mac.subSequence(6  + 0, 6  + 2));
        macString.append(mac.subSequence(9  + 0, 9  + 2));
        macString.append(mac.subSequence(12 + 0, 12 + 2));
        macString.append(mac.subSequence(15 + 0, 15 + 2));

        // Example: "aa:bb:cc:dd:ee:ff" gives "aabbccddeeff" right after the scheme, followed by
        // channel 1 with authenticate, encrypt and master all false.
        return "btspp://" + macString + ":1;authenticate=false;encrypt=false;master=false";
    }
    
    @Override
    public Vector<Connection> getConnections() {
    	return connections;
    }

	@Override
	public boolean isRunning() {
		return running;
	}

}
