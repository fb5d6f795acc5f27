package com.ixrilia.controller;

import android.bluetooth.BluetoothSocket;
import java.io.ByteArrayOutputStream;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Frames a pad sends, and the link the library keeps to it, for the pad tests. */
public final class PadFrames {
    private PadFrames() {}

    /** One frame: its length byte, then the payload. */
    public static byte[] frame(int... payload) {
        byte[] f = new byte[payload.length + 1];
        f[0] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[i + 1] = (byte) payload[i];
        return f;
    }

    static byte[] config(int key, int value) {
        return frame(0xA1, 0x05, key, value >> 24, value >> 16, value >> 8, value);
    }

    static byte[] button(int index, int code, String name) {
        int[] p = new int[37];
        p[0] = 0xA1; p[1] = 0x04; p[2] = index; p[3] = code; p[4] = name.length();
        for (int i = 0; i < name.length(); i++) p[5 + i] = name.charAt(i);
        return frame(p);
    }

    /** A pad with button A (code 5) at index 0, B (code 6) at index 1 and one 8-bit stick. */
    public static byte[] handshake() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : new byte[][] {config(1, 2), config(2, 1), config(3, 8), button(0, 5, "A"), button(1, 6, "B"), config(0xFF, 0)})
            out.write(f, 0, f.length);
        return out.toByteArray();
    }

    /** The sorted list of pressed button indexes, 0xFE after the last. */
    public static byte[] buttons(int... pressed) {
        int[] p = {0xA1, 0x07, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE};
        for (int i = 0; i < pressed.length; i++) p[2 + i] = pressed[i];
        return frame(p);
    }

    /** The Bluetooth socket of the controller's pad link, once the library has opened it (else null). */
    public static BluetoothSocket socketOf(Controller c) {
        ConnectionReader reader = ReflectionHelpers.getField(c, "reader");
        return reader == null || !(reader.connection instanceof BluetoothSppConnection) ? null
                : ReflectionHelpers.<BluetoothSocket>getField(reader.connection, "socket");
    }

    /** Idles the main looper (worker threads wait on tasks posted to it) until the socket is open. */
    public static BluetoothSocket awaitSocket(Controller c) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            BluetoothSocket s = socketOf(c);
            if (s != null && s.isConnected()) return s;
            Thread.sleep(10);
        }
        throw new AssertionError("pad link not opened");
    }

    /** Forgets the adapter, search and last close times the library keeps across runs. */
    public static void reset() {
        BluetoothSearchProvider.adapter = null;
        ReflectionHelpers.setStaticField(AppGlobals.class, "factory", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(BluetoothSppConnection.class, "connectTimes").clear();
    }
}
