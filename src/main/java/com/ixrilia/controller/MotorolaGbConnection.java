/*
 * Connection for the Motorola Gingerbread LE add-on, built on that SDK's BluetoothGatt. open()
 * needs a bonded device in DISCONNECTED state and registers for ACL and add-on GATT broadcasts. It
 * lists primary services and, when the fixed service UUID is among them, connects and waits up to
 * ten seconds on this object's monitor. Any outcome short of CONNECTED unregisters, closes, resets
 * to DISCONNECTED and throws. isOpen counts CONNECTING as open, so close() can undo a
 * half-finished attempt.
 */
package com.ixrilia.controller;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.bluetoothle.BluetoothGatt;
import com.ixrilia.app.AppContextHolder;

import java.io.IOException;

class MotorolaGbConnection extends AbstractConnection {

	/**
	 * State codes held in state; isOpen treats only CONNECTING and CONNECTED as open.
	 */
	static final class ConnectionState {
		public static final int DISCONNECTED = 1;

		public static final int CONNECTING = 2;

		public static final int CONNECTED = 3;

		public static final int CLOSING = 4;

		private static final int[] allStates = { DISCONNECTED, CONNECTING, CONNECTED, CLOSING, };

		public static int[] getAllStates() {
			return allStates.clone();
		}

		protected ConnectionState() {
		}
	}

	@Override
	final void attach(Controller listener) {
		this.listener = listener;
	}

	private Controller listener;

	private BluetoothGatt gatt;

	/**
	 * open() accepts only DISCONNECTED and leaves either CONNECTED or DISCONNECTED.
	 */
	private int state = ConnectionState.DISCONNECTED;

	private BluetoothDevice device;

	/** Takes the (device, url, name) arguments BluetoothConnector passes to a vendor connection. */
	MotorolaGbConnection(BluetoothDevice device, String url, String name) {
		// Only the device is kept; url and name are not stored.
		this.device = device;
	}

	@Override
	public final void open() throws IOException {
		// The bond check comes first, so an unpaired device fails before anything is registered.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			throw new IOException("Device is not paired.");
		}
		if (state != ConnectionState.DISCONNECTED) {
			throw new IOException("Already connected.");
		}
		Application context = AppContextHolder.getApplication();
		if (context == null) {
			context = AppGlobals.activity.getApplication();
		}
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CONNECTED");
			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_DISCONNECTED");
			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_GET");
			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_READ");
			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.action.GATT_CHARACTERISTICS_WRITE");

			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.SET_COMPLETE");
			intentFilter.addAction("com.motorola.bluetoothle.bluetoothgatt.GET_COMPLETE");
			context.registerReceiver(null, intentFilter);
			Log.i(null, "Connecting to " + (String) null);
			// wait requires holding this object's monitor, and it releases the monitor while
			// waiting, so a notify on this object can end it early.
			synchronized (this) {
				gatt = new BluetoothGatt(context);
				String services[] = gatt.getGattPrimaryServices(null);
				if (services != null) {
					for (int i = 0; i < services.length; i++) {
						Log.i(null, "SERVICE:" + services[i]);
						// The service UUID is compared case-insensitively. CONNECTING is set
						// before connectGatt so that close() treats the attempt as open. When
						// connectGatt returns false, nothing waits.
						if (services[i].equalsIgnoreCase("5f860120-3f99-11e2-9eac-0002a5d5c51b")) {
							state = ConnectionState.CONNECTING;
							if (gatt.connectGatt(null, "5f860120-3f99-11e2-9eac-0002a5d5c51b", null)) {
								try {
									// 10 × 1000 = 10000 ms. An interrupt also ends the wait
									// silently, and the state check below decides the outcome.
									wait(10 * 1000);
								} catch (InterruptedException e) {

								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Connection failed.");
		} finally {
			// Also runs when the catch above has thrown, so a failed attempt is always torn down.
			if (state != ConnectionState.CONNECTED) {
				try {
					context.unregisterReceiver(null);
				} catch (Exception e) {

				}
				close();
				// close() leaves state at CLOSING, so this reset is what lets open() be called
				// again.
				state = ConnectionState.DISCONNECTED;
			}
		}
		// An open that ends short of CONNECTED, a timeout included, has failed.
		if (state != ConnectionState.CONNECTED) {
			throw new IOException("Connection failed.");
		}

	}

	@Override
	public final byte[] read(byte[] in) throws IOException { throw new IOException(); }

	@Override
	public final void write(byte[] data) throws IOException { throw new IOException(); }

	@Override
	public final boolean isOpen() {
		switch (state) {
		case ConnectionState.CONNECTING:
		case ConnectionState.CONNECTED:
			return true;
		default:
			return false;
		}
	}

	@Override
	public final void close() {
		// Returns at once unless the state is CONNECTING or CONNECTED.
		if (!isOpen()) {
			return;
		}
		Log.i(null, "Disconnecting from " + (String) null);
		synchronized (this) {

			try {
				state = ConnectionState.CLOSING;
				Log.i(null, "- invoke close.");
				// Failures are ignored, and gatt is cleared either way. state stays CLOSING after
				// this.
				gatt.disconnectGatt(null, "5f860120-3f99-11e2-9eac-0002a5d5c51b");
			} catch (Exception ignore) {
				// Ignore
			}

			finally {
				gatt = null;
			}

		}
	}

	@Override
	public final String getName() {
		return null;
	}

	@Override
	public final String getUrl() {
		return null;
	}

	@Override
	public final boolean isSecure() {
		return false;
	}
}
