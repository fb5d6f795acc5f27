/*
 * Builds the list of connections offered to the user from two sources: Bluetooth devices whose
 * name starts with "Ixrilia", and input devices that report as gamepads, joysticks or alphabetic
 * keyboards. The constructor registers a DeviceDiscoveryReceiver, given this object, for found and
 * discovery-finished broadcasts, then starts LE discovery through callVendor. start() merges
 * foundDevices with the adapter's bonded devices and tries a vendor LE connection for each Ixrilia
 * device, falling back to SPP. It then appends HID entries from InputDeviceCompat. Each call
 * rebuilds connections from scratch.
 */
package com.ixrilia.controller;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ixrilia.app.AppContextHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists Ixrilia controllers found over Bluetooth, plus other HID gamepads and alphabetic
 * keyboards.
 */
public class DeviceSearch extends AndroidDeviceSearch {

	private BroadcastReceiver receiver;

	/**
	 * Iterating a CopyOnWriteArrayList walks a snapshot, so entries added during start() do not
	 * disturb its loop.
	 */
	CopyOnWriteArrayList<BluetoothDevice> foundDevices;

	public DeviceSearch() {
		this.foundDevices = new CopyOnWriteArrayList<BluetoothDevice>();
		this.receiver = new DeviceDiscoveryReceiver(this);
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		Application context = AppContextHolder.getApplication();
		// Falls back to the activity's application when AppContextHolder has none.
		if (context == null) {
			context = AppGlobals.activity.getApplication();
		}
		// The receiver is registered before discovery is started, so broadcasts from the first
		// results have a listener.
		context.registerReceiver(this.receiver, intentFilter);
		foundDevices.clear();
		BluetoothConnector.callVendor(adapter, "startLeDiscovery");
		Log.i("SamsungLEDeviceSearch", "===== SamsungLEDeviceSearch created =====");
	}

	@Override
	public final void start() {
		// Restarts discovery when it is idle. If nothing has been found yet, the thread sleeps one
		// second so discovery can report devices before the list is built.
		if (!adapter.isDiscovering()) {
			BluetoothConnector.callVendor(adapter, "startLeDiscovery");
			if (this.foundDevices.size() == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException exc) {
					exc.printStackTrace();
				}
			}

		}
		// A fresh list on each call, so entries from an earlier call are dropped.
		this.connections = new Vector();

		if (adapter != null) {
			this.discover = new HashSet<BluetoothDevice>();
			Set<BluetoothDevice> paired = adapter.getBondedDevices();
			this.discover.addAll(paired);

			// discovered devices replace bonded entries with the same address
			for (BluetoothDevice device : this.foundDevices) {
				Iterator<BluetoothDevice> k = this.discover.iterator();
				while (k.hasNext()) {
					BluetoothDevice d = k.next();
					if (d.getAddress().equals(device.getAddress())) {
						this.discover.remove(d);
						this.discover.add(device);
						break;
					}
				}
				// hasNext() is false when the scan ended without a match, so the device is added.
				// A match in the last position is added a second time, which the set absorbs.
				if (!k.hasNext()) {
					this.discover.add(device);
				}
			}
			Iterator<?> i = this.discover.iterator();
			while (i.hasNext()) {
				this.running = true;

				BluetoothDevice device = (BluetoothDevice) i.next();

				String url = device.getAddress();

				String name = device.getName();
				Log.d("SamsungLEDeviceSearch", "friendlyName=" + name);
				if (name != null) {
					name = name.trim();
					if (name.length() <= 0) {
						name = null;

					}
				}

				if (name == null) {
					name = url;
				}

				// A device with no usable name carries its address as its name, so it never passes
				// this test.
				if (name.startsWith("Ixrilia")) {
					String address = device.getAddress().toLowerCase();
					// The friendly name adds six characters of the SPP URL, upper-cased, in
					// parentheses.
					String friendlyName = name + "(" + toSppUrl(address).substring(14, 20).toUpperCase() + ")";
					// A vendor LE connection is tried first. When connect returns null, a
					// BluetoothSppConnection with the same name and URL is listed instead.
					Connection connection = BluetoothConnector.connect(toSppUrl(address), friendlyName);
					if (connection == null) {
						connection = new BluetoothSppConnection(friendlyName, toSppUrl(address));
					}
					connections.addElement(connection);
				}

			}
		}
		for (int id : InputDeviceCompat.getDeviceIds()) {
			InputDeviceCompat inputDevice = InputDeviceCompat.getDevice(id);
			if (inputDevice == null) {
				Log.i("SamsungLEDeviceSearch", "InputDevice for id=" + id + " not found");
			} else {
				int sources = inputDevice.getSources();
				// Drops the bits in sourceClassMask before the individual source flags are tested.
				sources = sources & ~InputDeviceCompat.sourceClassMask;
				// Gamepad entries need HONEYCOMB_MR1 or later, a joystick or gamepad source, and
				// no touchscreen source. Everything else can still be listed as a keyboard.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
						&& (((sources & InputDeviceCompat.sourceJoystick) | (sources & InputDeviceCompat.sourceGamepad)) != 0)
						&& (sources & InputDeviceCompat.sourceTouchscreen) == 0) {
					String name = inputDevice.getName();
					// Ixrilia-named input devices are skipped here because the Bluetooth pass
					// above already lists them.
					if (!name.startsWith("Ixrilia")) {
						// The input id in parentheses keeps same-named devices apart, e.g.
						// "Pad(7)".
						Connection connection = new HidDevice(inputDevice.getId(), name + "(" + inputDevice.getId()
								+ ")", "hid://gamepad/");
						connections.add(connection);
					}

				} else if ((sources & InputDeviceCompat.sourceKeyboard) != 0) {
					if (inputDevice.getKeyboardType() == InputDeviceCompat.keyboardTypeAlphabetic) {
						String name = inputDevice.getName();

						if (!name.startsWith("Ixrilia")) {
							Connection connection = new HidDevice(inputDevice.getId(), name + "("
									+ inputDevice.getId() + ")", "hid://keyboard/");
							connections.add(connection);
						}
					}
				}

			}

		}
		// running is set only while Bluetooth entries are walked, and it is cleared once the whole
		// list is built.
		this.running = false;
	}
}
