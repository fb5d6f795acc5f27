/*
 * Robolectric tests that drive a running game through its multiplayer menu over Wi-Fi and
 * Bluetooth, with the second phone played inside the test. Wi-Fi tests fake a one-address network
 * on loopback and send discovery packets from a background thread until the game picks a link.
 * Bluetooth tests fake a bonded phone and reach the game's private sockets by reflection. In each
 * case a Peer or Link is wired to the other end of those sockets. Handshake rules are checked
 * separately, by connecting two Link objects with pipes and no sockets.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    /**
     * Runs after every test so that a game launched by one test does not keep running into the
     * next.
     */
    @org.junit.After
    public void stopGames() throws InterruptedException {
        GameRunner.stopGames();
    }

    /**
     * Read from the low byte up, the bytes are 7F, 00, 00, 01.
     */
    private static final int LOOPBACK = 0x0100007F; // 127.0.0.1 in DhcpInfo byte order

    /** The phone is on a Wi-Fi network whose only member is itself. */
    private static void wifiOnLoopback(Application app) {
        // Only the shadowed WifiManager is changed, so the game sees this state when it queries
        // Wi-Fi during discovery.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.netmask = 0xffffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The COMPLETED supplicant state makes the connection info report a finished association,
        // not a network that is still connecting.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The second player: a TCPClient whose handler runs on its own looper and ACKs received states. */
    static class Peer {
        /**
         * Filled on the peer's handler thread and drained by expect on the test thread, so a
         * blocking queue is used.
         */
        final LinkedBlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
        /**
         * A separate looper lets the peer handle messages without the test thread idling the main
         * looper for it.
         */
        final HandlerThread thread = new HandlerThread("peer");
        /**
         * Set only after handler() is passed to the constructor, and read when a message arrives,
         * so it must be assigned before the first state can be received.
         */
        Multiplayer net;

        Peer() {
            thread.start();
        }

        Handler handler() {
            return new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == Multiplayer.MESSAGE_STATE_RECEIVED) {
                        try {
                            // The ACK is written before the message is queued, so when expect sees
                            // MESSAGE_STATE_RECEIVED the server has already been answered.
                            net.writePacket(Multiplayer.COMMAND_ACK);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Every message is recorded, including MESSAGE_STATE_RECEIVED, so tests can
                    // wait for any of them.
                    messages.add(msg.what);
                }
            };
        }

        /** Waits for the message while the game's main thread runs (the server answers from it). */
        void expect(int what) throws InterruptedException {
            Integer m;
            // Ten-second limit, counted from the call.
            long end = System.currentTimeMillis() + 10000;
            do {
                // The game's main thread has to run for the server to send state or react to the
                // ACK, so it is idled before each short poll.
                GameRunner.idle();
                m = messages.poll(20, TimeUnit.MILLISECONDS);
                // Fails only when a poll came back empty after the deadline has passed; a message
                // that arrives in time always passes.
                assertTrue("no message " + what, m != null || System.currentTimeMillis() < end);
            } while (m == null || m != what);
        }
    }

    /** discovery makes this phone the server; a second player joins over TCP, gets the state, plays in lock step. */
    @Test
    public void twoPlayersOverWiFi() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 3);
        wifiOnLoopback(app);
        PlayGame game = GameRunner.launch(app, rom, null).get();
        GameRunner.surfaceReady(game);
        // The same hash is used by both ends, and the handshake compares it.
        int sum = rom.CheckSum.hashCode();

        GameRunner.menu(game, PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem("Wi-Fi");
        // the other phone answers this one's Syn broadcast with an Ack for the same game
        Thread acker = new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                // Discovery packet layout: tag, then the low two bytes of the checksum, low byte
                // first, then a zero; for sum 0x12345678 that is Ack, 0x78, 0x56, 0.
                byte[] ack = {WiFiDiscoverer.Ack, (byte) sum, (byte) (sum >>> 8), 0};
                // The answers repeat until the game has made its link, because the first packets
                // may arrive before the game is listening.
                while (game.network == null) {
                    // Port 15371 is the one cancelStopsTheSearch later binds to check that
                    // discovery has released it.
                    s.send(new DatagramPacket(ack, 4, InetAddress.getLoopbackAddress(), 15371));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        acker.start();
        GameRunner.waitFor(() -> game.network != null, 10000);
        // The peer answered with Ack, so this phone is the host.
        assertTrue(game.network instanceof TCPServer);

        Peer peer = new Peer();
        // Connects to the host on loopback using the same checksum, so the handshake is accepted.
        peer.net = new TCPClient(peer.handler(), sum, InetAddress.getLoopbackAddress());
        peer.net.start();
        // the server's UI thread sends its state and waits for the peer's ACK
        GameRunner.waitFor(() -> game.network.connected && !peer.messages.isEmpty(), 10000);
        // CONNECTED must be awaited before STATE_RECEIVED, because expect drops messages it passes
        // over.
        peer.expect(Multiplayer.MESSAGE_CONNECTED);
        peer.expect(Multiplayer.MESSAGE_STATE_RECEIVED);

        // lock step: each frame of the peer needs the server's pad for that frame
        for (int frame = 0; frame < 60; frame++) {
            // The server's pad for the frame is read before the peer sends its own (0x08),
            // repeated for 60 frames.
            peer.net.getRemoteControl();
            peer.net.sendControl(0x08);
        }

        game.showContextMenu();
        List<String> titles = GameRunner.itemTitles();
        // Once linked, the menu offers sync and disconnect in place of the multiplayer entry.
        assertTrue(titles.contains(app.getString(R.string.multiplayer_sync)) && titles.contains(app.getString(R.string.multiplayer_disconnect)));
        assertFalse(titles.contains(app.getString(R.string.multiplayer)));
        // Cancels the context menu and lets the main thread process the dismissal before the next
        // menu opens.
        game.dialog.cancel();
        GameRunner.idle();

        GameRunner.menu(game, PlayGame.MENU_ITEM_SYNC); // waits for the ACK again
        // The peer's handler sends the ACK that lets the sync finish.
        peer.expect(Multiplayer.MESSAGE_STATE_RECEIVED);

        GameRunner.menu(game, PlayGame.MENU_ITEM_RESET);
        ((android.support.v7.app.AlertDialog) game.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        peer.expect(Multiplayer.MESSAGE_RESET);

        GameRunner.menu(game, PlayGame.MENU_ITEM_DISCONNECT);
        peer.expect(Multiplayer.MESSAGE_DISCONNECTED);
        assertFalse(game.network.connected);
        // Ends the peer's handler thread so it does not outlive the test.
        peer.thread.quit();
    }

    /** as Bluetooth server (accept dialog, discoverable) and as client (device picker), each with a second phone. */
    @Test
    public void twoPlayersOverBluetooth() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 8);
        int sum = rom.CheckSum.hashCode();
        // Bluetooth is enabled and the phone bonded before launch, so the game and its picker see
        // them.
        BluetoothDevice phone = pairedPhone();
        PlayGame game = GameRunner.launch(app, rom, null).get();
        GameRunner.surfaceReady(game);

        // server: the accept dialog; "make discoverable" asks the system and keeps the dialog
        GameRunner.menu(game, PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem(app.getString(R.string.bluetooth_server));
        assertTrue(game.network instanceof BluetoothServer);
        android.app.ProgressDialog accepting = (android.app.ProgressDialog) game.dialog;
        accepting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the accept dialog asks the system to make the device discoverable
        // and leaves the dialog open.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(accepting.isShowing());
        // The shadow server socket simulates the paired phone connecting and returns the game's
        // end of that socket.
        BluetoothSocket s = shadowOf(ReflectionHelpers.<BluetoothServerSocket>getField(game.network, "serverSocket")).deviceConnected(phone);
        Peer peer = new Peer();
        // The streams are crossed: the sink yields what the game writes, so the peer reads it, and
        // the feeder supplies what the game reads, so the peer writes into it. The peer is not the
        // server, since the game hosts.
        peer.net = new Link(peer.handler(), false, sum, shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
        peer.net.start();
        GameRunner.waitFor(() -> game.network.connected && !peer.messages.isEmpty(), 10000);
        peer.expect(Multiplayer.MESSAGE_CONNECTED);
        peer.expect(Multiplayer.MESSAGE_STATE_RECEIVED);
        // The accept dialog closes once the link is up.
        assertFalse(accepting.isShowing());
        GameRunner.menu(game, PlayGame.MENU_ITEM_DISCONNECT);
        peer.expect(Multiplayer.MESSAGE_DISCONNECTED);

        // client: the picker lists the paired phone; choosing it connects a BluetoothClient
        GameRunner.menu(game, PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem(app.getString(R.string.bluetooth_client));
        android.app.Dialog picker = game.dialog;
        BluetoothDevicesView list = TestSupport.find(picker.getWindow().getDecorView(), BluetoothDevicesView.class);
        // The only bonded device is the first entry.
        assertEquals(phone, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(game.network instanceof BluetoothClient);
        // The client's private socket is read by reflection so the test can play the host on its
        // other end.
        BluetoothSocket c = ReflectionHelpers.getField(game.network, "socket");
        Peer host = new Peer();
        // This time the test's end is the server, because the game joined as client.
        host.net = new Link(host.handler(), true, sum, shadowOf(c).getOutputStreamSink(), shadowOf(c).getInputStreamFeeder());
        host.net.start();
        // Both ends must report connected before the picker is checked.
        GameRunner.waitFor(() -> game.network.connected && host.net.connected, 10000);
        host.expect(Multiplayer.MESSAGE_CONNECTED);
        GameRunner.waitFor(() -> !picker.isShowing(), 5000);
        // Ends the client link and quits both handler threads, including the one left from the
        // server half.
        game.network.shutdown();
        peer.thread.quit();
        host.thread.quit();
    }

    /** Bluetooth is on and a second phone is paired. */
    private static BluetoothDevice pairedPhone() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        java.lang.reflect.Constructor<BluetoothClass> cls = BluetoothClass.class.getDeclaredConstructor(int.class);
        cls.setAccessible(true);
        shadowOf(phone).setBluetoothClass(cls.newInstance(BluetoothClass.Device.PHONE_SMART));
        shadowOf(phone).setName("Second phone");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.List.of(phone)));
        return phone;
    }

    /** Taps the paired phone in the picker; it answers as host of the game with the given checksum. */
    private static void pick(PlayGame game, BluetoothDevicesView list, Peer host, int sum) {
        // The reset matters because pick is called twice in one test.
        ShadowBluetoothDevice.reset(); // a new socket for each connection, as on a device
        list.performItemClick(null, 0, 0);
        BluetoothSocket c = ReflectionHelpers.getField(game.network, "socket");
        // Replaces host.net, and the handler reads that field, so a reused Peer ACKs over the new
        // link.
        host.net = new Link(host.handler(), true, sum, shadowOf(c).getOutputStreamSink(), shadowOf(c).getInputStreamFeeder());
        host.net.start();
    }

    /** A pick of a phone running another game, then a good pick: once connected the picker is gone and the game runs. */
    @Test
    public void pickerClosesOnConnectAfterAFailedPick() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 9);
        pairedPhone();
        PlayGame game = GameRunner.launch(app, rom, null).get();
        GameRunner.surfaceReady(game);
        GameRunner.menu(game, PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem(app.getString(R.string.bluetooth_client));
        android.app.Dialog picker = game.dialog;
        BluetoothDevicesView list = TestSupport.find(picker.getWindow().getDecorView(), BluetoothDevicesView.class);
        Peer host = new Peer();
        // The host's checksum is one higher than the game's, which differs in the low bits, so the
        // handshake rejects this pick.
        pick(game, list, host, rom.CheckSum.hashCode() + 1);
        GameRunner.waitFor(() -> GameRunner.shown() != picker, 10000); // the checksum alert
        // Dismissing the checksum alert brings back the picker for the second pick.
        GameRunner.<android.support.v7.app.AlertDialog>shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(game, list, host, rom.CheckSum.hashCode());
        GameRunner.waitFor(() -> game.network.connected && !picker.isShowing(), 10000);
        // The private pause flag being false shows the game kept running after connecting.
        assertFalse(ReflectionHelpers.<Boolean>getField(game, "pause"));
        game.network.shutdown();
        host.thread.quit();
    }

    /** Cancel ends the search: the discoverer frees its port and no server is started. */
    @Test
    public void cancelStopsTheSearch() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 4);
        wifiOnLoopback(app);
        PlayGame game = GameRunner.launch(app, rom, null).get();
        Handler results = game.connectionHandler;
        java.util.concurrent.atomic.AtomicBoolean server = new java.util.concurrent.atomic.AtomicBoolean();
        // Wraps the game's handler: every message still reaches the original, and the wrapper
        // records whether a WIFICLIENTSEARCH result was seen.
        ReflectionHelpers.setField(game, "connectionHandler", new Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // compareAndSet from false means a true result stays true, and a later message
                // cannot clear it.
                server.compareAndSet(false, msg.what == WiFiDiscoverer.WIFICLIENTSEARCH);
                results.handleMessage(msg);
            }
        });
        GameRunner.menu(game, PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem("Wi-Fi");
        GameRunner.waitFor(server::get, 10000); // past the listening second: it broadcasts as server now
        ((android.app.ProgressDialog) game.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRunner.waitFor(() -> {
            // The bind succeeds only when discovery no longer holds port 15371; try-with-resources
            // frees the port again right away.
            try (DatagramSocket s = new DatagramSocket(15371)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        GameRunner.idle();
        // Cancelling left no link behind.
        assertNull(game.network);
    }

    /** The second phone on the network sends its discovery packet for this game until this phone has its link. */
    private static void secondPhoneSends(PlayGame game, byte tag, RomInfo rom) throws InterruptedException {
        int sum = rom.CheckSum.hashCode();
        new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                byte[] packet = {tag, (byte) sum, (byte) (sum >>> 8), 0};
                // At most 100 sends, 100 ms apart, which is about the 10 s that the wait below
                // allows; sending stops as soon as the game has a link.
                for (int i = 0; i < 100 && game.network == null; i++) {
                    s.send(new DatagramPacket(packet, 4, InetAddress.getLoopbackAddress(), 15371));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        GameRunner.waitFor(() -> game.network != null, 10000);
    }

    /** This phone hosts over Wi-Fi and the player leaves the game before anyone joined: the game's port is free again. */
    @Test
    public void leavingWhileHostingFreesThePort() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 10);
        wifiOnLoopback(app);
        ActivityController<GameRunner.InstalledPlayGame> c = GameRunner.launch(app, rom, null);
        GameRunner.menu(c.get(), PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem("Wi-Fi");
        secondPhoneSends(c.get(), WiFiDiscoverer.Ack, rom); // it answers this phone's Syn: this phone hosts
        assertTrue(c.get().network instanceof TCPServer);
        // Leaving the game goes through the pause and stop lifecycle.
        c.pause().stop();
        // Binding throws if the hosting game still holds TCPServer.PORT, and that fails the test;
        // the socket is closed at once.
        new ServerSocket(TCPServer.PORT, 1, InetAddress.getLoopbackAddress()).close();
    }

    /** The host found over Wi-Fi takes no connection (its queue is full): leaving the game ends the tries at once. */
    @Test
    public void leavingWhileTheHostDoesNotAnswerEndsAtOnce() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 11);
        wifiOnLoopback(app);
        List<Socket> queued = new ArrayList<>();
        // A backlog of one on a socket that never accepts.
        try (ServerSocket silent = new ServerSocket(TCPServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            try {
                // Keeps connecting until a connect gets no answer within 500 ms, taken as the
                // queue being full; the timeout ends the loop.
                while (true) {
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(silent.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException full) {
            }
            ActivityController<GameRunner.InstalledPlayGame> c = GameRunner.launch(app, rom, null);
            GameRunner.menu(c.get(), PlayGame.MENU_ITEM_MULTIPLAYER);
            GameRunner.clickItem("Wi-Fi");
            // With a Syn the other phone offers to host, so this phone connects to the silent
            // server, and that connect cannot complete.
            secondPhoneSends(c.get(), WiFiDiscoverer.Syn, rom); // it hosts: this phone joins it
            assertTrue(c.get().network instanceof TCPClient);
            long left = System.currentTimeMillis();
            c.pause().stop();
            // Leaving must end the pending tries in well under two seconds.
            assertTrue(System.currentTimeMillis() - left < 2000);
        } finally {
            // The queued sockets are closed even when an assertion fails.
            for (Socket s : queued) s.close();
        }
    }

    /** The Bluetooth player list opened before any link, then cancelled: the game goes on. */
    @Test
    public void cancellingTheFirstPickerResumesTheGame() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 12);
        pairedPhone();
        PlayGame game = GameRunner.launch(app, rom, null).get();
        GameRunner.menu(game, PlayGame.MENU_ITEM_MULTIPLAYER);
        GameRunner.clickItem(app.getString(R.string.bluetooth_client));
        android.app.Dialog picker = game.dialog;
        ((android.support.v7.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameRunner.idle();
        assertFalse(picker.isShowing());
        // The game is not left paused.
        assertFalse(ReflectionHelpers.<Boolean>getField(game, "pause"));
    }

    /** A test end of the link over pipes: the handshake of Multiplayer without sockets. */
    static class Link extends Multiplayer {
        /**
         * Returned by isServer.
         */
        final boolean server;
        java.io.InputStream in;
        java.io.OutputStream out;

        /**
         * Posts to the main looper and has no streams; the handshake helper passes its pipes to
         * initConnection directly, so establish is not used there.
         */
        Link(boolean server, int sum) {
            this(new Handler(android.os.Looper.getMainLooper()), server, sum, null, null);
        }

        Link(Handler h, boolean server, int sum, java.io.InputStream in, java.io.OutputStream out) {
            super(h, sum);
            this.server = server;
            this.in = in;
            this.out = out;
        }

        /**
         * Runs the shared handshake on the stored streams; any failure is reported as a false
         * result, not thrown.
         */
        protected boolean establish() {
            try {
                initConnection(in, out);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        public boolean isServer() { return server; }
        /**
         * connected is cleared before the message is sent, so repeated calls send
         * MESSAGE_DISCONNECTED only once; the streams are left open.
         */
        public synchronized void close() {
            if (connected) {
                connected = false;
                sendMessage(MESSAGE_DISCONNECTED);
            }
        }
    }

    /**
     * Returns the client's error if there was one, otherwise the server's, or null when both sides
     * succeed.
     */
    private static Throwable handshake(int serverSum, int clientSum, int version) throws Exception {
        Link server = new Link(true, serverSum);
        Link client = new Link(false, clientSum);
        PipedInputStream toServer = new PipedInputStream(), toClient = new PipedInputStream();
        // Each output pipe feeds the other side's input: the server writes into toClient and the
        // client into toServer.
        PipedOutputStream serverOut = new PipedOutputStream(toClient), clientOut = new PipedOutputStream(toServer);
        Throwable[] err = new Throwable[1];
        // The server runs on its own thread, because a single thread would block on the piped
        // reads of both ends.
        Thread t = new Thread(() -> {
            try {
                server.initConnection(toServer, serverOut);
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        t.start();
        try {
            if (version == 1) client.initConnection(toClient, clientOut);
            else {
                // For other versions the client skips initConnection and sets its streams by hand
                // to send a raw initialize packet.
                client.inputstream = toClient;
                client.outputstream = clientOut;
                // The version sits above the low eight bits, so version 2 sends 0x200 |
                // COMMAND_INITIALIZE.
                client.writePacket(version << 8 | Multiplayer.COMMAND_INITIALIZE);
            }
        } catch (Throwable e) {
            // The join is bounded, so a server still blocked on its pipe cannot hang the test.
            t.join(10000);
            return e;
        }
        t.join(10000);
        return err[0];
    }

    /** Handshake rules: protocol version 1 only; the checksums must agree in their low 24 bits. */
    @Test
    public void handshakeRefusesOtherVersionAndOtherGame() throws Exception {
        assertNull(handshake(0x12345678, 0x7f345678, 1)); // the top byte is not sent
        // The checksums differ only in the lowest bit, so they fail the 24-bit comparison.
        assertTrue(handshake(0x12345678, 0x12345679, 1) instanceof Multiplayer.BadChecksumException);
        // Both checksums match, so only the version 2 in the client's packet can cause the
        // rejection.
        assertTrue(handshake(42, 42, 2) instanceof Multiplayer.InvalidProtocolVersionException);
    }
}
