/*
 * Acts as the client side of a Bluetooth multiplayer link. It builds an RFCOMM socket to the
 * device at the given address using the server's service UUID, connects it in establish and hands
 * the streams to Multiplayer's initConnection. Each failure kind is reported through sendMessage,
 * and close tears the connection down once.
 */
package com.garrirex.retro8;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;

class BluetoothClient extends Multiplayer {
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket socket;

    public BluetoothClient(Handler handler, int checkSum, String remoteAddress)
            throws IOException {
        super(handler, checkSum);
        // Only creates the socket; the connection attempt happens later in establish.
        BluetoothDevice bd = adapter.getRemoteDevice(remoteAddress);
        socket = bd.createRfcommSocketToServiceRecord(BluetoothServer.BT_SERVICE_UUID);
    }

    @Override
    public boolean isServer() {
        return false;
    }


    @Override
    protected boolean establish() {
        try {
            // Discovery is cancelled first because a running scan slows down a connection attempt.
            adapter.cancelDiscovery();

            socket.connect();
            // The protocol and checksum exceptions caught below can only come from initConnection,
            // since connect and the stream getters throw IOException.
            initConnection(socket.getInputStream(), socket.getOutputStream());
            return true;
        } catch (InvalidProtocolVersionException ex) {
            sendMessage(MESSAGE_INVALID_PROTOCOL_VERSION);
        } catch (BadChecksumException ex) {
            sendMessage(MESSAGE_CHECKSUM_FAILED);
        } catch (IOException ex) {
            sendMessage(MESSAGE_CONNECTION_FAILED);
        }
        // Every failure path closes the socket before returning false.
        try {
            socket.close(); // close() skips the socket while not connected
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    public synchronized void close() {
        // Only the first close after connecting releases the streams and posts MESSAGE_DISCONNECTED.
        if (!connected)
            return;
        connected = false;

        // Each stream is closed in its own try, so an error on one still lets the rest close and
        // the disconnect message post.
        try {
            if (outputstream != null) {
                outputstream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (inputstream != null) {
                inputstream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }

        this.sendMessage(MESSAGE_DISCONNECTED);
    }
}
