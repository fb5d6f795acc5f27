/*
 * Turns a btspp: URL into a connection object for whichever vendor Bluetooth LE stack the device
 * has. detectStack probes for vendor classes and methods by reflection and caches the first result
 * in currentStack. connect takes the address out of the URL and gets the remote device from the
 * adapter. It then loads the implementation class for the detected stack by name and calls its
 * (BluetoothDevice, String, String) constructor. callVendor lets other classes invoke vendor-only
 * methods without compiling against them.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class BluetoothConnector {
	/**
	 * Integer codes for the detected stack: NONE means not probed yet, and UNAVAILABLE means
	 * probing found no supported stack.
	 */
	static final class StackType {
		public static final int NONE = 1;

		public static final int MOTOROLA_ICS = 2;

		public static final int MOTOROLA_GB = 3;

		public static final int SAMSUNG = 4;

		public static final int UNAVAILABLE = 6;

		private static int spare = 5;

		private static final int[] allStates = { NONE, MOTOROLA_ICS, MOTOROLA_GB, SAMSUNG, spare, UNAVAILABLE, };

		/**
		 * Returns a clone, so callers cannot modify the shared table.
		 */
		public static int[] getAllStates() {
			return allStates.clone();
		}

		protected StackType() {
		}
	}

	/**
	 * NONE until the first probe. detectStack never returns NONE, so after one call this holds a
	 * final answer and later calls return it directly.
	 */
	private static int currentStack = StackType.NONE;

	/**
	 * Probes in a fixed order (Motorola ICS add-on, Motorola GB add-on, Samsung) and stores the
	 * first match.
	 */
	private static int detectStack() {
		if (currentStack != StackType.NONE) {
			return currentStack;
		}

		try {
			// If this Motorola class is missing, the outer catch skips both Motorola checks and
			// goes on to Samsung.
			Class.forName("com.motorola.bluetoothle.BluetoothGatt");

			try {
				Class<?> serviceClass = Class.forName("android.bluetooth.BluetoothGattService");
				try {
					// ICS is chosen only when both no-argument methods exist and the SDK is ICS or
					// later; any failed test falls through to the GB checks.
					serviceClass.getDeclaredMethod("discoverCharacteristics", (Class<?>[]) null);
					serviceClass.getDeclaredMethod("getCharacteristics", (Class<?>[]) null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Log.i("BLE", "FOUND MOTOROLA ICS ADD-ON SDK");
						return currentStack = StackType.MOTOROLA_ICS;
					}
				} catch (NoSuchMethodException e) {
					// not the ICS add-on, try the GB one
				}
			} catch (ClassNotFoundException e) {
				// not the ICS add-on, try the GB one
			}
			// A missing class here jumps to the outer catch, so GB is chosen only when both
			// classes exist and the SDK is exactly GINGERBREAD_MR1.
			Class.forName("android.server.BluetoothGattService");
			Class.forName("com.motorola.bluetoothle.IBluetoothGattCallback");
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
				Log.i("BLE", "FOUND MOTOROLA GB ADD-ON SDK");
				return currentStack = StackType.MOTOROLA_GB;
			}
		} catch (ClassNotFoundException e) {
			// continue
		}

		try {
			Class.forName("com.samsung.bluetoothle.BluetoothLEClientProfile");
			Log.i("BLE", "FOUND SAMSUNG BLUETOOTH LE");
			return currentStack = StackType.SAMSUNG;
		} catch (ClassNotFoundException e) {
			// continue
		}
		Log.i("BLE", "Not found low energy module.");
		// Caching UNAVAILABLE keeps later calls from probing again.
		return currentStack = StackType.UNAVAILABLE;
	}

	/** Calls a vendor-only member of a platform object by reflection; null when it is absent. */
	static Object callVendor(Object target, String method, Object... args) {
		// Matches on name and argument count only and invokes the first public method found. A
		// void method, no match, or a reflection failure all give null. For example,
		// callVendor(adapter, "startLeDiscovery") runs a zero-argument startLeDiscovery if the
		// adapter's class has one.
		try {
			for (Method m : target.getClass().getMethods())
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
					return m.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			Log.w("BLE", method + ": " + e);
		}
		return null;
	}

	/**
	 * Every failure (non-btspp URL, Bluetooth off, bad address, no supported stack, failed
	 * construction) returns null rather than throwing.
	 */
	public static Connection connect(String url, String name) {
		if (url == null || !url.substring(0, 6).equalsIgnoreCase("btspp:")) {
			return null;
		}
		BluetoothAdapter adapter = BluetoothSearchProvider.getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return null;
		}
		String address = null;
		try {
			String hex = url.substring(8, 20);
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < 6; i++) {
				buf.append(hex.substring(i * 2, i * 2 + 2));
				if (i < 5) {
					buf.append(':');
				}
			}
			address = buf.toString().toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (address == null) {
			return null;
		}

		BluetoothDevice device = adapter.getRemoteDevice(address);
		if (device == null) {
			return null;
		}
		AbstractConnection connection = null;
		try {
			Class<?> clazz = null;
			// the implementation classes are loaded by name so that missing vendor SDKs do not break loading
			switch (detectStack()) {
			case StackType.MOTOROLA_ICS: {
				clazz = Class.forName("com.ixrilia.zc.t");
				break;
			}
			case StackType.MOTOROLA_GB: {
				clazz = Class.forName("com.ixrilia.zc.u");
				break;
			}
			case StackType.SAMSUNG: {
				clazz = Class.forName("com.ixrilia.zc.v");
				break;
			}
			}
			// UNAVAILABLE matches no case, which leaves clazz null.
			if (clazz == null) {
				return null;
			}
			// Each loaded class must declare a constructor taking (BluetoothDevice, String,
			// String). Any reflection or constructor failure is caught below and gives null.
			Class[] paramClasses = { BluetoothDevice.class, String.class, String.class };
			Constructor<?> constructor = clazz.getDeclaredConstructor(paramClasses);
			Object[] params = { device, url, name };
			connection = (AbstractConnection) constructor.newInstance(params);
		} catch (Exception e) {
			return null;
		}
		try {
			Log.i("BLE", "Created:" + connection);
			
		} catch (Exception e) {
		
		}
		return connection;
	}
}
