/*
 * Background thread that pairs two devices on the local Wi-Fi network over UDP broadcasts on port
 * 15371 and reports the result to a Handler. It first listens for one second for a Syn with the
 * same game checksum; if one arrives, it answers with an Ack and reports itself as the client,
 * with the peer's IP. If nothing arrives, or the first packet is not a Syn, it becomes the server
 * and broadcasts Syn until a matching Ack arrives or running is cleared. Errors, a mismatched game
 * and a missing network each get their own message code.
 */
package com.garrirex.retro8;

import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;

class WiFiDiscoverer extends Thread {
    private static final int PORT = 15371;
    static final byte Syn = 'S';
    static final byte Ack = 'A';
    /**
     * Cleared from another thread to stop the server loop, which checks it after each 100 ms
     * receive timeout.
     */
    boolean running = true;
    private WifiManager wifi;
    private Handler handler;
    private int gameChecksum;

    /**
     * WIFICLIENT and WIFISERVER carry a packed IPv4 address in arg1, and ERRORMESSAGE carries the
     * exception text under "msg".
     */
    public static final int UPDATEMESSAGE = 0;
    public static final int ERRORMESSAGE = 1;
    public static final int WIFISERVER = 2;
    public static final int WIFICLIENT = 3;
    public static final int WIFICLIENTSEARCH = 4;
    public static final int WIFICANCELLED = 5;
    public static final int WIFINOTENABLED = 6;
    public static final int WIFINOTMATCHED = 7;

    WiFiDiscoverer(WifiManager wifi, Handler handler, int gameChecksum) {
        this.wifi = wifi;
        this.handler = handler;
        this.gameChecksum = gameChecksum;
    }

    @Override
    public void run() {

        DhcpInfo dhcp = wifi.getDhcpInfo();
        int localip = getWifiIp();

        int target;
        if (wifi.isWifiEnabled() && dhcp != null && wifi.getConnectionInfo().getSupplicantState()
                .equals(SupplicantState.COMPLETED)) {
            // Broadcast address of the current network
            target = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
        } else {
            if (localip != 0)
                target = localip;
            else {
                handler.sendEmptyMessage(WIFINOTENABLED);
                return;
            }
        }

        InetAddress address = null;
        try {
            // Unpacks the low byte first, matching how the int was built.
            address = InetAddress.getByAddress(new byte[] { (byte) target, (byte) (target >>> 8), (byte) (target >>> 16),
                    (byte) (target >>> 24) });
        } catch (UnknownHostException e) {
            displayException(e);
            return;
        }

        // The multicast lock lets broadcast packets reach this device, and the returns below
        // release it.
        final WifiManager.MulticastLock lock = wifi.createMulticastLock("retro8");
        lock.acquire();

        DatagramSocket socket;
        try {
            socket = new DatagramSocket(PORT);
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
        } catch (Exception e) {
            lock.release();
            displayException(e);
            return;
        }

        // Packets are four bytes: the marker, the low and next byte of the checksum, and a zero,
        // so only bits 0 to 15 of the checksum count.
        byte[] synPacket = { Syn, (byte) (gameChecksum & 0xff), (byte) (gameChecksum >>> 8), 0 };
        byte[] ackPacket = { Ack, (byte) (gameChecksum & 0xff), (byte) (gameChecksum >>> 8), 0 };

        DatagramPacket listen = new DatagramPacket(new byte[4], 4);
        DatagramPacket outgoing = new DatagramPacket(ackPacket, 4, address, PORT);

        boolean found = false;

        try {
            try {
                // A single one-second listen; a timeout leaves found false and falls through to
                // server mode.
                socket.receive(listen);
                if (listen.getData()[0] == Syn) {
                    // The whole-array compare checks the checksum bytes too, so a Syn from a
                    // different game ends discovery with WIFINOTMATCHED.
                    if (Arrays.equals(listen.getData(), synPacket)) {
                        socket.send(outgoing);
                        found = true;
                    } else {
                        handler.sendEmptyMessage(WIFINOTMATCHED);
                        socket.close();
                        lock.release();
                        return;
                    }
                }
            } catch (SocketTimeoutException e) {
            }
            if (found) {
                socket.close();
                lock.release();

                // The peer's address is packed low byte first, the same layout as DhcpInfo ints.
                byte[] peer = listen.getAddress().getAddress();
                int ip =
                        (peer[0] & 0xff) | (peer[1] & 0xff) << 8 | (peer[2] & 0xff) << 16 |
                                (peer[3] & 0xff) << 24;
                handler.sendMessage(Message.obtain(handler, WIFICLIENT, ip, 0));
                return;
            }
        } catch (IOException e) {
            lock.release();
            displayException(e);
            return;
        }

        // We are the server so we broadcast syn to all
        handler.sendEmptyMessage(WIFICLIENTSEARCH);
        try {
            // The shorter timeout makes the loop rebroadcast Syn about every 100 ms while nobody
            // answers.
            socket.setSoTimeout(100);
        } catch (SocketException e1) {
            lock.release();
            displayException(e1);
            return;
        }

        outgoing = new DatagramPacket(synPacket, 4, address, PORT);
        listen = new DatagramPacket(new byte[4], 4);
        found = false;
        try {
            // Each timeout resends Syn. Any other IOException ends the search and is reported, and
            // WIFICANCELLED is still sent afterwards because found stays false.
            while (!found && running) {
                try {
                    socket.send(outgoing);
                    do {
                        socket.receive(listen);
                        // Only break if endpoint provide our server cookie
                        // Otherwise we might end up connecting to someone else
                    } while (!Arrays.equals(listen.getData(), ackPacket));
                    found = true;
                } catch (SocketTimeoutException e) {
                }
            }
        } catch (IOException e) {
            displayException(e);
        }
        lock.release();
        socket.close();
        if (found) {
            // The server reports its own address: the DHCP one when available, otherwise the wlan0
            // address.
            handler.sendMessage(Message.obtain(handler, WIFISERVER, dhcp != null ? dhcp.ipAddress : localip, 0));
            return;
        }

        handler.sendEmptyMessage(WIFICANCELLED);
    }

    /**
     * Returns the first IPv4 address of an up, multicast-capable wlan0 interface, packed low byte
     * first; it returns 0 when there is none or when enumeration throws.
     */
    private int getWifiIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface.getName().equals("wlan0") && iface.isUp() && iface.supportsMulticast()) {
                    Enumeration<InetAddress> addresses = iface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();

                        if (address.getAddress().length == 4) {
                            // This is an IPv4 address
                            byte[] bytes = address.getAddress();
                            return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    private void displayException(Exception e) {
        Message m = Message.obtain();
        m.what = ERRORMESSAGE;
        // Only the message text is sent, and getMessage may return null.
        m.getData().putString("msg", e.getMessage());
        handler.sendMessage(m);
    }
}
