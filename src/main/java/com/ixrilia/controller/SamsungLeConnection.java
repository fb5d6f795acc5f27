/*
 * Connection for the Samsung LE stack, built on that SDK's BluetoothLEClientProfile and
 * BluetoothLEClientService. open() first creates a LeClientProfile, which registers one
 * LeClientService for a fixed UUID. On a thread without a Looper, the profile is built on the main
 * looper by ProfileCreator and its arrival is polled through WaitFlag. open() then registers for
 * bond and connection broadcasts, bonds an unbonded device or connects a bonded one, and waits up
 * to ten seconds on this object's monitor. Anything short of CONNECTED closes, resets to
 * DISCONNECTED and throws.
 */
package com.ixrilia.controller;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.bluetoothle.BluetoothLEClientProfile;
import com.samsung.bluetoothle.BluetoothLEClientService;
import com.ixrilia.app.AppContextHolder;

import java.io.IOException;
import java.util.ArrayList;

class SamsungLeConnection extends AbstractConnection {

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

	private static String TAG = "v";

	private Controller listener;

	/**
	 * Package-private so ProfileCreator can assign it on the main thread; each open() attempt
	 * replaces it.
	 */
	LeClientProfile profile;

	private int state = ConnectionState.DISCONNECTED;

	private BluetoothDevice device;

	/** Takes the (device, url, name) arguments BluetoothConnector passes to a vendor connection. */
	SamsungLeConnection(BluetoothDevice device, String url, String name) {
		this.device = device;
	}

	@Override
	public final void open() throws IOException {
		// No bond check, unlike the Motorola connections, because open() starts bonding itself.
		if (state != ConnectionState.DISCONNECTED) {
			throw new IOException("Already connected.");
		}
		Application context = AppContextHolder.getApplication();
		if (context == null) {
			context = AppGlobals.activity.getApplication();
		}

		if (Looper.myLooper() == null) {
			// no looper on this thread: create the profile on the main looper and poll until it exists
			Looper mainLooper = Looper.getMainLooper();
			Handler handler = new Handler(mainLooper);
			WaitFlag waitingFlag = new WaitFlag(this);
			handler.post(new ProfileCreator(this, context, waitingFlag));

			try {
				// Polls every 10 ms for at most 1000 rounds, about 10 s. A timeout is reported as
				// a RuntimeException, not an IOException.
				for (int timeout = 1000; !waitingFlag.ready && 0 < timeout; timeout--) {
					Thread.sleep(10);
				}

				if (!waitingFlag.ready) {
					throw new RuntimeException("timeout");
				}
			} catch (InterruptedException exc) {
				// An interrupt during polling is also wrapped as a RuntimeException.
				throw new RuntimeException(exc);
			}
		} else {
			// A thread with a Looper, the main thread included, builds the profile directly. The
			// main thread therefore never sleeps waiting for a task posted to its own queue.
			this.profile = new LeClientProfile(context);
		}

		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction("com.ixrilia.zc.SamsungGattConnector.action.connected"); //$NON-NLS-1$
			intentFilter.addAction("com.ixrilia.zc.SamsungGattConnector.action.disconnected"); //$NON-NLS-1$
			intentFilter.addAction("com.ixrilia.zc.SamsungGattConnector.action.charrefresh"); //$NON-NLS-1$
			context.registerReceiver(null, intentFilter);
			Log.i(TAG, "Connecting to " + (String) null);
			synchronized (this) {
				state = ConnectionState.CONNECTING;
				int bondState = device.getBondState();
				// BOND_NONE starts bonding and BOND_BONDED connects right away. BOND_BONDING
				// matches no case and only waits.
				switch (bondState) {
				case BluetoothDevice.BOND_NONE:
					Log.i(TAG, "BOND_NONE state");
					device.createBond();
					break;

				case BluetoothDevice.BOND_BONDED:
					Log.i(TAG, "BOND_BONDED state");
					connectDevice();
					break;
				}
				try {
					// Waits 10000 ms at most. A notify on this object or an interrupt ends it
					// sooner, and the state check decides the result.
					wait(10 * 1000);
				} catch (InterruptedException e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Connection failed.");
		} finally {
			// As in the other connections, anything short of CONNECTED closes and resets the
			// state to DISCONNECTED, so open() can be tried again.
			if (state != ConnectionState.CONNECTED) {
				try {
					context.unregisterReceiver(null);
				} catch (Exception e) {

				}
				// close() acts because state is still CONNECTING. It sets CLOSING, which the next
				// line resets.
				close();
				state = ConnectionState.DISCONNECTED;
			}
		}
		// An open that ends short of CONNECTED, a timeout included, has failed.
		if (state != ConnectionState.CONNECTED) {
			throw new IOException("Connection failed.");
		}
	}

	@Override
	public final byte[] read(byte[] in) throws IOException { throw (new IOException()); }

	@Override
	public final void write(byte[] data) throws IOException { throw (new IOException()); }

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
		// Acts only while CONNECTING or CONNECTED. It leaves state at CLOSING, and only open()'s
		// finally block resets it to DISCONNECTED.
		if (!isOpen()) {
			return;
		}
		try {
			Log.i(TAG, "Disconnecting from " + (String) null);
			state = ConnectionState.CLOSING;
			closeConnection();
		} catch (Exception ignore) {
			// Ignore
		}
	}

	/**
	 * Called from open() while this object's monitor is already held, so synchronized re-enters
	 * without blocking.
	 */
	private synchronized void connectDevice() {

		{

			Log.i(TAG, "Connect device name=" + device.getName() + ", addr=" + device.getAddress()); //$NON-NLS-1$ //$NON-NLS-2$

			profile.setRemoteDevice(device);
			// The cast unboxes callVendor's result. A null result, when the method is absent,
			// throws NullPointerException, which open()'s catch turns into an IOException.
			if ((Boolean) BluetoothConnector.callVendor(device, "isLEDeviceConnected")) {
				if (profile.connectLEDevice(device)) {
					Log.i(TAG, "connect successful"); //$NON-NLS-1$
				}

				else {
					Log.i(TAG, "connect failed"); //$NON-NLS-1$
					// On a failed LE connect, or when the device is not LE-connected, the bond is
					// removed.
					device.removeBond();
				}
			} else {
				Log.i(TAG, "isLEDeviceConnected is false"); //$NON-NLS-1$
				device.removeBond();
			}
		}
	}

	private synchronized void closeConnection() {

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

	/**
	 * Registers its one LeClientService with the stack, as a one-element list, during
	 * construction.
	 */
	final class LeClientProfile extends BluetoothLEClientProfile {
		private SamsungLeConnection owner;

		private LeClientService service;

		private Context context;

		public LeClientProfile(Context context) {

			super(context);
			owner = SamsungLeConnection.this;
			this.service = new LeClientService();
			this.context = context;

			Log.d("LEClientProfile", "LEClientProfile");

			ArrayList<BluetoothLEClientService> list = new ArrayList<BluetoothLEClientService>();
			list.add(service);
			this.registerLEProfile(list);
		}

	}

	/**
	 * Bound to the fixed service UUID passed to the superclass, the same string the Motorola
	 * connections look for.
	 */
	final class LeClientService extends BluetoothLEClientService {
		private SamsungLeConnection owner;

		public LeClientService() {

			super("5f860120-3f99-11e2-9eac-0002a5d5c51b");
			owner = SamsungLeConnection.this;
			Log.d("LEClientService", "LEClientService");
		}
	}
}
