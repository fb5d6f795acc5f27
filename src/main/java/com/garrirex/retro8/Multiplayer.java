/*
 * Runs a two-player link over a pair of streams as a thread. Each packet is an int sent as four
 * little-endian bytes, with the command in the low byte and 24 bits of data above it. After
 * establish succeeds, run reads packets in a loop and turns them into handler messages, remote pad
 * values or save-state data. Subclasses open the link in establish, report their role in isServer
 * and release it in close; other threads call sendControl, getRemoteControl and sendSaveState
 * while this thread fills remoteControls. messageLock is shared between the reading thread and
 * those callers, waking getRemoteControl and waitForMessage.
 */
package com.garrirex.retro8;

import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

abstract class Multiplayer extends Thread implements Runnable {
  /**
   * Codes posted to msgHandler; the COMMAND_ values below are the wire codes, numbered separately.
   */
  static final int MESSAGE_CONNECTED = 1;
  static final int MESSAGE_DISCONNECTED = 2;
  static final int MESSAGE_RESET = 3;
  static final int MESSAGE_STATE_RECEIVED = 4;
  static final int MESSAGE_CONNECTION_FAILED = 5;
  static final int MESSAGE_CHECKSUM_FAILED = 6;
  static final int MESSAGE_INVALID_PROTOCOL_VERSION = 7;
  static final int MESSAGE_PAUSE = 8;
  static final int MESSAGE_UNPAUSE = 9;
  static final int MESSAGE_RESET_TIMINGS = 10;
  
  protected abstract boolean establish();
  public abstract boolean isServer();
  public abstract void close();
  
  private static final short PROTO_VERSION = 1;
  public boolean running;
  public boolean connected;
  public int localControl;
  /**
   * Sixteen slots indexed by frame number modulo 16; -1 marks a slot whose pad value has not
   * arrived yet.
   */
  private final int remoteControls[];
  private int localFrames;
  private int checkSum;
  private Object messageLock;
  private boolean acked; // the peer acknowledged the last save state
  
  private Handler msgHandler;
  protected InputStream inputstream;
  protected OutputStream outputstream;
  
  private final byte readBuffer[] = new byte[4];
  private final byte writeBuffer[] = new byte[4];

  public static final int COMMAND_ACK = 0;
  public static final int COMMAND_INITIALIZE = 1;
  public static final int COMMAND_CHECKSUM = 2;
  public static final int COMMAND_CONTROLLER = 3;
  public static final int COMMAND_RESET = 4;
  public static final int COMMAND_SEND_SAVE_STATE = 5;
  public static final int COMMAND_PAUSE = 6;
  public static final int COMMAND_UNPAUSE = 7;
  public static final int COMMAND_DISCONNECT = 8;
  
  Multiplayer(Handler msgHandler, int checkSum) {
    this.msgHandler = msgHandler;
    connected = false;
    running = true;
    messageLock = new Object();
    remoteControls = new int[16];
    localFrames = 0;
    this.checkSum = checkSum;
    
    //Allow network operations on the calling thread
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    // The policy applies to the thread running the constructor, not to this thread once it starts.
    StrictMode.setThreadPolicy(policy);
    
  }

  @Override
  public void run() {
    resetFrames();
    // If the link cannot be set up, the thread closes and ends without entering the read loop.
    if (establish() == false) {
      close();
      return;
    }
    while (running) {
      try {
        int packet;

        packet = readPacket();

        int command = packet & 0xff;
        Log.v("RETRO8", String.format("comm = %d", command));
        switch (command) {
          case COMMAND_CONTROLLER:
            // Bits 24-27 hold the sender's frame number modulo 16 and bits 8-23 its pad value:
            // frame 17 with value 0x0040 arrives as 0x11004003 and lands in slot 1.
            remoteControls[packet >>> 24 & 0xf] = packet >>> 8 & 0xffff;
            synchronized (messageLock) {
              messageLock.notify();
            }
            break;
          case COMMAND_RESET:
            sendMessage(Multiplayer.MESSAGE_RESET);
            break;
          case COMMAND_PAUSE:
            sendMessage(Multiplayer.MESSAGE_PAUSE);
            break;
          case COMMAND_UNPAUSE:
            sendMessage(Multiplayer.MESSAGE_UNPAUSE);
            break;
          case COMMAND_DISCONNECT:
            // Throwing routes the peer's disconnect through the same exit as a read error: the
            // loop stops and close runs.
            throw new Exception();
          case COMMAND_ACK:
            synchronized (messageLock) {
              acked = true;
              messageLock.notify();
            }
            sendMessage(Multiplayer.MESSAGE_RESET_TIMINGS);
            break;
          case COMMAND_SEND_SAVE_STATE:
            // The upper 24 bits carry the byte count of the state that follows this packet on the
            // stream.
            receiveSaveState(packet >>> 8);
            break;
        }
      } catch (Exception e) {
        running = false;
        close();
        break;
      }
    }
    // Clears the slots again and wakes any waiter once the loop has ended.
    resetFrames();
  }

  public void resetFrames() {
    int i;

    // Slot 0 starts at 0, so the first read, at frame 0, returns at once; every other slot waits
    // for the peer's packet.
    remoteControls[0] = 0;
    localFrames = 0;
    for (i = 1; i < remoteControls.length; i++)
      remoteControls[i] = -1;
    synchronized (messageLock) {
      messageLock.notify();
    }
  }

  public int getRemoteControl() throws InterruptedException {
    int slot = localFrames & 15;
    int control;

    // The 500 ms timeout makes the loop recheck connected even when no notify arrives.
    while ((control = remoteControls[slot]) == -1) {
        if (!connected)
            throw new InterruptedException(); // the peer is gone: the caller goes back to local play
        synchronized (messageLock) {
            messageLock.wait(500);
        }
    }
    // Clearing the slot lets it be filled again 16 frames later.
    remoteControls[slot] = -1;
    return control;
  }

  public void sendControl(int control) {
    localControl = control;

    // Incremented before sending, so the first packet after a reset carries frame 1, the slot this
    // side reads next.
    localFrames++;

    try {
      // Only 16 bits of control have room in bits 8-23; the frame count goes above them.
      writePacket(makePacket(COMMAND_CONTROLLER, control | (localFrames << 16)));
    } catch (IOException e) {
      close();
    }
  }

  final void initConnection(InputStream inputstream, OutputStream outputstream) throws IOException {
    this.inputstream = inputstream;
    this.outputstream = outputstream;

    // The client speaks first with its protocol version; each side then sends its checksum and
    // checks the one it received.
    if (isServer()) {
      int packet = readPacket();
      int version = packet >>> 8;
      int command = packet & 0xff;
      if (command != COMMAND_INITIALIZE) {
        close();
        throw new InvalidCommandException();
      }
      if (version != PROTO_VERSION) {
        close();
        throw new InvalidProtocolVersionException();
      }
      writePacket(makePacket(COMMAND_CHECKSUM, checkSum));
      verifyCheckSum(readPacket());
    } else {
      writePacket(makePacket(COMMAND_INITIALIZE, PROTO_VERSION));
      // The client sends its own checksum before verifying the server's, so the server's read
      // completes even when the check here fails.
      int packet = readPacket();
      writePacket(makePacket(COMMAND_CHECKSUM, checkSum));
      verifyCheckSum(packet);
    }
    connected = true;
    sendMessage(MESSAGE_CONNECTED);
  }

  void shutdown() {
    // The disconnect packet is tried only while the loop is still running, and a failed write is
    // ignored.
    if (running) {
      try {
        writePacket(makePacket(COMMAND_DISCONNECT, 0));
      } catch (Exception e) {
      }
    }

    running = false;
    if (isAlive()) {
      // join waits for run to finish, so shutdown must not be called from the link thread itself.
      interrupt();
    }
    close();
    try {
      join();
    } catch (Exception e) {
    }
  }

  private void verifyCheckSum(int packet) throws BadChecksumException, InvalidCommandException {
    // Checksums travel in 24 bits, so both sides compare only the low 24 bits of their value.
    int remoteCheckSum = packet >>> 8;
    int command = packet & 0xff;
    if ((command == COMMAND_CHECKSUM) == false) {
      throw new InvalidCommandException();
    }
    int expected = checkSum << 8 >>> 8; //Drop upper 8 bits.
    if (remoteCheckSum != expected) {
      throw new BadChecksumException();
    }
  }

  /**
   * Synchronized on this, the same monitor sendSaveState holds, so a pad packet cannot land
   * between a save-state header and its bytes.
   */
  public synchronized void writePacket(int packet) throws IOException {
    writeBuffer[3] = (byte)(packet >>> 24);
    writeBuffer[2] = (byte)(packet >>> 16);
    writeBuffer[1] = (byte)(packet >>> 8);
    writeBuffer[0] = (byte)(packet);
	Log.v("RETRO8", String.format("writ = %x", packet));
    writeBytes(writeBuffer);
  }

  public void writeBytes(byte[] bytes) throws IOException {
    int i = 0;
    // Writes in pieces of at most 1024 bytes and flushes once at the end.
    while (i < bytes.length) {
        int chunk = bytes.length - i;
        if (chunk > 1024) {
            chunk = 1024;
        }
        outputstream.write(bytes, i, chunk);
        i += chunk;
    }
    outputstream.flush();
  }

  public int readPacket() throws IOException {
    readBytes(readBuffer);
	  Log.v("RETRO8", String.format("read = %x", (readBuffer[3] & 0xff) << 24 | (readBuffer[2] & 0xff) << 16 | (readBuffer[1] & 0xff) << 8 | readBuffer[0] & 0xff));
    return (readBuffer[3] & 0xff) << 24 | (readBuffer[2] & 0xff) << 16 | (readBuffer[1] & 0xff) << 8 | readBuffer[0] & 0xff;
  }

  public void readBytes(byte[] b) throws IOException {
    int i = 0;

    while (i < b.length) {
      // read may return fewer bytes than asked, so the loop continues until the buffer is full;
      // end of stream becomes an IOException.
      int l = inputstream.read(b, i, b.length - i);
      if (l < 0) {
        throw new IOException();
      }
      i += l;
    }
  }

  void sendMessage(int message) {
    msgHandler.sendEmptyMessage(message);
  }

  void sendSaveState(byte data[]) throws IOException {
    synchronized (this) { // the emulation thread writes its pad packets meanwhile
      writePacket(makePacket(COMMAND_SEND_SAVE_STATE, data.length));
      writeBytes(data);
    }
    waitForMessage();
  }

  /**
   * Runs on the link thread, so no other packet is read until all size bytes have arrived.
   */
  void receiveSaveState(int size) throws IOException {
    byte[] data = new byte[size];
    readBytes(data);
    // The array travels as the message's obj for the handler to use.
    msgHandler.sendMessage(Message.obtain(msgHandler, MESSAGE_STATE_RECEIVED, data));
  }

  void waitForMessage() {
    try {
      synchronized (messageLock) {
        // Wakes on an ack or when the link stops, checking every 500 ms; acked is then reset so
        // the next save state waits for its own ack.
        while (!acked && running)
          messageLock.wait(500);
        acked = false;
      }
    } catch (Exception e) {
    }
  }

  public void sendReset() {
    try {
      writePacket(makePacket(COMMAND_RESET, 0));
    } catch (IOException e) {
    }
  }

  protected int makePacket(int command, int data) {
    // Data is shifted above the command byte and loses its top 8 bits: makePacket(5, 300) gives
    // 0x12C05.
    return (data << 8) | command;
  }

  @SuppressWarnings("serial")
  public class InvalidProtocolVersionException extends ProtocolException {
  }

  @SuppressWarnings("serial")
  public class InvalidCommandException extends ProtocolException {
  }

  @SuppressWarnings("serial")
  public class BadChecksumException extends ProtocolException {
  }
}
