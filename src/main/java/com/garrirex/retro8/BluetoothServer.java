/*
 * Acts as the server side of a Bluetooth multiplayer link. It starts listening on RFCOMM in the
 * constructor and waits in establish for one client, polling accept so a cleared running flag ends
 * the wait. It then closes the listener and hands the socket streams to Multiplayer's
 * initConnection.
 */
package com.garrirex.retro8;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

class BluetoothServer extends Multiplayer {
    /**
     * BluetoothClient reads this constant, so both sides always use the same service UUID.
     */
    static final UUID BT_SERVICE_UUID = UUID.fromString("915758e0-d138-11e1-9b23-e0ced64b4e55");
    static final String BT_SERVICE_NAME = "Retro8";
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;

    public BluetoothServer(Handler handler, int checkSum)
            throws IOException {
        super(handler, checkSum);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Listening starts here, before establish is called.
        serverSocket = adapter.listenUsingRfcommWithServiceRecord(BT_SERVICE_NAME, BT_SERVICE_UUID);
    }

    @Override
    public boolean isServer() {
        return true;
    }


    @Override
    protected boolean establish() {
        try {
            // running is checked about once a second; when it is cleared, the loop ends and
            // establish returns false.
            while (running) {
                try {
                    // accept throws IOException on each one-second timeout, and any other accept
                    // error is retried the same way instead of being reported.
                    socket = serverSocket.accept(1000);
                } catch (IOException ex) {
                    continue;
                }
                // The listener is closed after the first client, so no second client can connect.
                serverSocket.close();
                initConnection(socket.getInputStream(), socket.getOutputStream());
                // Returning running means a stop requested during the handshake still yields
                // false.
                return running;
            }
        } catch (InvalidProtocolVersionException ex) {
            sendMessage(MESSAGE_INVALID_PROTOCOL_VERSION);
        } catch (BadChecksumException ex) {
            sendMessage(MESSAGE_CHECKSUM_FAILED);
        } catch (IOException ex) {
            sendMessage(MESSAGE_CONNECTION_FAILED);
        }
        return false;
    }


    @Override
    public synchronized void close() {
        if (!connected)
            return;
        connected = false;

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
        // Each resource is closed in its own try, so an error on one still lets the rest close and
        // the disconnect message post.
        try {
            if (serverSocket != null)
                serverSocket.close();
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
