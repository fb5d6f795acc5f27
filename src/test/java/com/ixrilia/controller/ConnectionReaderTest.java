/*
 * Drives Controller against Pad, an in-memory Connection. Pad's send cuts a byte string into
 * length-prefixed frames and queues them, the controller reads them, and its listeners turn each
 * event into a short string in events. The handshake frames are queued before connect, and the
 * bytes the controller writes back are kept for checking. Events are collected by listeners rather
 * than returned by calls, so each test waits in await before asserting, and each ends with
 * disconnect.
 */
package com.ixrilia.controller;

import static com.ixrilia.controller.PadFrames.buttons;
import static com.ixrilia.controller.PadFrames.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ButtonListener;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.ControllerListener2;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.event.JoystickListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The framed pad protocol: handshake, button sets diffed into presses and releases, stick values. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionReaderTest {
    /** A pad on the other end of a byte stream. */
    static final class Pad implements Connection {
        /**
         * Frames waiting for read; take blocks until one is queued.
         */
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * Everything the controller writes, in order.
         */
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Set by open and cleared by close; volatile, so a write is seen by any thread calling
         * isOpen.
         */
        volatile boolean open;

        void send(byte[] bytes) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            int len;
            // Each frame is a length byte followed by that many bytes, and the loop ends when no
            // byte is left; for example, {2, 7, 9, 1, 4} gives frames {2, 7, 9} and {1, 4}.
            while ((len = in.read()) >= 0) {
                // The frame keeps its length byte at index 0.
                byte[] f = new byte[len + 1];
                f[0] = (byte) len;
                in.read(f, 1, len);
                frames.add(f);
            }
        }

        public byte[] read(byte[] event) throws IOException {
            try {
                byte[] f = frames.take();
                // close() queues an empty array, which comes back as null, so a read waiting in
                // take returns.
                return f.length == 0 ? null : f;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        public void write(byte[] event) { written.write(event, 0, event.length); }
        public void open() { open = true; }
        public void close() { open = false; frames.add(new byte[0]); }
        public boolean isOpen() { return open; }
        public String getName() { return "pad"; }
        public boolean isSecure() { return false; }
        public String getUrl() { return "btspp://001122334455:1"; }
    }

    /**
     * Listeners add to this list while await reads its size, hence a CopyOnWriteArrayList.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Pad pad = new Pad();
    final Controller controller = new Controller(1, 1);

    void connect() throws IOException {
        controller.addButtonListener(new ButtonListener() {
            // Presses are recorded as +action and releases as -action, so the lists below read +5,
            // -6 and so on.
            public void buttonPressed(ButtonEvent e) { events.add("+" + e.gameAction); }
            public void buttonReleased(ButtonEvent e) { events.add("-" + e.gameAction); }
        });
        controller.addJoystickListener(new JoystickListener() {
            // Stick moves are recorded as "x,y".
            public void joystickMoved(JoystickEvent e) { events.add(e.x + "," + e.y); }
        });
        // The handshake frames are queued before connect, so they are waiting when it first reads.
        pad.send(PadFrames.handshake());
        controller.connect(pad);
    }

    List<String> await(int count) throws InterruptedException {
        // Polls every 10 ms for up to 1000 rounds, about 10 s, until count events are in, then
        // waits 50 ms more so an extra event would also show in the result.
        for (int i = 0; i < 1000 && events.size() < count; i++) Thread.sleep(10);
        Thread.sleep(50);
        return events;
    }

    @Test
    public void handshakeConnectsAndSendsTheInitCommand() throws Exception {
        connect();
        assertTrue(controller.isConnected());
        // The handshake supplied two button ids; button 0 then reports action 5 and button 1
        // reports action 6.
        assertArrayEquals(new int[] {5, 6}, controller.table.ids);
        // Exactly these five bytes are written in reply, and nothing else.
        assertArrayEquals(new byte[] {0x04, (byte) 0xA2, 0x19, 0x01, (byte) 0xF4}, pad.written.toByteArray());
        controller.disconnect();
        assertTrue(!controller.isConnected());
    }

    @Test
    public void buttonSetsAreDiffedIntoPressesAndReleases() throws Exception {
        connect();
        // A; A+B; B alone; A alone (in one frame: A pressed, B released); none.
        pad.send(buttons(0));
        pad.send(buttons(0, 1));
        pad.send(buttons(1));
        pad.send(buttons(0));
        pad.send(buttons());
        assertEquals(Arrays.asList("+5", "+6", "-5", "+5", "-6", "-5"), await(6));
        controller.disconnect();
    }

    @Test
    public void stickReportsCarrySignedValues() throws Exception {
        connect();
        pad.send(frame(0xA1, 0x08, 0, 100, -100));               // 8-bit values
        pad.send(frame(0xA1, 0x08, 1, 100, 100));                // a stick the pad does not have
        pad.send(frame(0xA1, 0x09, 0, 0xFE, 0xD4, 0x04, 0xB0));  // 16-bit big-endian: -300, 1200
        pad.send(frame(0xA1, 0x0A, 0, 0, 1, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF)); // 32-bit: 65536, -1
        // Only three events arrive, since the frame for stick 1 produced none.
        assertEquals(Arrays.asList("100,-100", "-300,1200", "65536,-1"), await(3));
        controller.disconnect();
    }

    @Test
    public void batteryLevelIsKeptInsideTheConfiguredRange() throws Exception {
        controller.addStatusListener(new ControllerListener2() {
            public void connected(ControllerEvent e) {}
            public void disconnected(DisconnectEvent e) {}
            public void batteryUpdate(BatteryEvent e) { events.add("battery " + ReflectionHelpers.getField(e, "level")); }
        });
        connect();
        // Full charge 100, maximum 100, minimum 10 (config keys 14, 15, 16); then levels 40 and 5.
        pad.send(PadFrames.config(14, 100));
        pad.send(PadFrames.config(15, 100));
        pad.send(PadFrames.config(16, 10));
        pad.send(frame(0xA1, 0x11, 0, 40));
        pad.send(frame(0xA1, 0x11, 0, 5));
        // Level 40 lies within 10..100 and is reported as it is; 5 is below the minimum and is
        // reported as 10.
        assertEquals(Arrays.asList("battery 40", "battery 10"), await(2));
        controller.disconnect();
    }
}
