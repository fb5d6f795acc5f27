/*
 * Loads the retro8 native library and declares the static Java entry points it implements. A load
 * failure is stored instead of thrown, so the class still loads and the error surfaces when
 * loadNativeInterface is called.
 */
package com.garrirex.retro8;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeInterface {

	static Exception loadException;
	static {
		try {
			System.loadLibrary("retro8");
		} catch (UnsatisfiedLinkError e) {
			// Wrapped so the link error's message and cause are kept for the later rethrow.
			loadException = new Exception(e.getMessage(), e);
		}
	}

	public static void loadNativeInterface() {
		// Does nothing when the library loaded; otherwise throws the stored exception.
		if (loadException != null) {
			// Rethrow the original exception unchanged
			throw NativeInterface.<RuntimeException>sneakyThrow(loadException);
		}
	}

	public static native void Setup(Context context, ByteBuffer screenbuffer, int screenpitch, boolean portrait) throws IOException;
	public static native void Reset();
	public static native void SetZapper(int stick_port, int x, int y);
	public static native int SetController(int input_port, int val);
	public static native ByteBuffer GetScreenBuffer();
	public static native void Cheat(String s, int val);
	public static native String[] SevenZipList(String filePath);
	public static native String getPlatform();
	public static native byte [] SevenZipExtract(String filePath, String romPath);
	public static native void Shutdown();
	
	public static native boolean Execute();
	public static native boolean ExecuteTurbo(int sleepnow);
	public static native void SaveState(int slot);
	public static native void LoadState(int slot);
	public static native ByteBuffer GetSaveStateScreen(String stateSlotPath) throws IOException;
	public static native void SetControllerType(int port, int type);
	public static native void Settings(String key, String value);
	public static native void setData(Context context, String data);
	public static native String getData(Context context);
	public static native int getCount();

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
