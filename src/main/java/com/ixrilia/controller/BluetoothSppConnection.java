/*
 * Opens, uses and closes an RFCOMM socket to a Bluetooth device named by a btspp: URL. create()
 * filters URLs. open() resolves the address from the URL and waits out a 5 second cool-down that
 * close() records in a static map shared by all instances. It then picks a socket-creation path
 * from the "connect-mode" preference and the device name, connects, and wraps the socket streams.
 * read() and write() use those streams, and read() takes frames of one length byte followed by
 * that many payload bytes. close() releases streams and socket so open() can run again.
 */
package com.ixrilia.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.app.AppContextHolder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p><code>BluetoothSppConnection</code> represents a connection established
 * through <code>btspp:</code> protocol.</p>
 *
 * @see BluetoothSearchProvider
 */
class BluetoothSppConnection implements Connection {

  private static final String LOG_TAG = BluetoothSppConnection.class.getSimpleName();
  
  /** Time at which each device address was last closed. */
  private static final ConcurrentHashMap<String, Long> connectTimes = new ConcurrentHashMap<>(1);

  /** Whether the insecure RFCOMM socket is created through reflection. */
  private static boolean useReflection = false;

  /** When set, devices other than the JS1 D get no service UUID unless reflection is used. */
  private static boolean fallbackMode = false;

  /** The connect mode read from the "connect-mode" preference. */
  private static int connectMode = 0;
  
  /**
   * Static factory to create appropriate instances of implementation
   * dependent objects.
   *
   * @param url the url of the remote device
   * @param name name to identify the device
   * @return <code>BluetoothSppConnection</code> object or null if the
   *  URL is invalid.
   */
  public static Connection create(final String url, final String name) {
    // This prefix check is case sensitive, unlike the one in resolveDevice().
    if (!url.startsWith("btspp:")) {
      return null;
    } else {
      return new BluetoothSppConnection(name, url);
    }
  }
  
  private BluetoothDevice device;
  /**
   * Volatile so that isOpen() called from another thread sees the latest value; null means closed.
   */
  private volatile BluetoothSocket socket;
  private BluetoothAdapter adapter;

  private OutputStream output;
  private DataInputStream input;
  private String name;
  private String url;
  
  BluetoothSppConnection(final String name, final String url) {
    super();
    
    this.name = name;
    this.url = url;
    
    this.adapter = BluetoothSearchProvider.getAdapter();
  }
   
  private BluetoothDevice resolveDevice() throws IOException {
    String identity = null;
    BluetoothDevice remoteDevice = null;
    
    final String deviceUrl = url;
    if (deviceUrl != null) {
      final String prefix = "btspp:";
      final boolean match; {
        if (deviceUrl == null || deviceUrl.length() < 6) {
          match = false;
        } else {
          final String c = deviceUrl.substring(0, 6);
          match = c.equalsIgnoreCase(prefix);
        }
      }
      
      if (match) {
        identity = deviceUrl.substring(8, 20);
      }
      
      StringBuffer sb = new StringBuffer();
      // Each pass copies one two-character pair, and colons go only between pairs, five in all.
      for (int i = 0; i < 6; i++) {
        final int offset = i << 1;
        sb.append(identity.substring(offset, offset + 2));
        if (i < 5) {
          sb.append(":");
        }
      }
      
      if (!this.adapter.isEnabled()) {
        throw new IOException();
      }
      
      identity = sb.toString().toUpperCase();
      remoteDevice = adapter.getRemoteDevice(identity);
    }
    
    if (remoteDevice == null) {
      throw new IOException();
    } else {
      return remoteDevice;
    }
  }

  /**
   * Get the URL of the remote device.
   *
   * @see #open()
   */
  @Override
  public final String getUrl() {
    return url;
  }
  
  @Override
  public final void open() throws IOException {
    // Only one open at a time: a live socket means open() already succeeded and close() has not
    // run since.
    if (socket != null) {
      throw new IOException("illegal state"); 
    }
    
    if (url == null) {
      throw new IOException("illegal argument");
    }

    // The device is resolved once and reused by later open() calls on this instance.
    if (this.device == null) {
      this.device = resolveDevice();
      if (this.device == null) {
        throw new IOException();
      }
    }
   
    // Wait until at least 5 seconds have passed since this device was last closed.
    {
      final long now = SystemClock.elapsedRealtime();
      // Entries 5000 ms old or older are dropped first, so the map only holds recent closings.
      for (Iterator<Map.Entry<String, Long>> i = connectTimes.entrySet().iterator(); i.hasNext();) {
        Map.Entry<String, Long> e = i.next();
        final long elapsed = now - e.getValue();
        if (elapsed >= 5000) {
          i.remove();
        }
      }
      
      // Example: the device was closed 1200 ms ago, so elapsed is 1200 and the thread sleeps 3800
      // ms before connecting.
      Long lastOpenTime = connectTimes.get(device.getAddress());
      if (lastOpenTime != null) {
        long elapsed = SystemClock.elapsedRealtime() - lastOpenTime;
        if (elapsed < 5000) {
          // This sleep is outside the try below, so an interrupt leaves open() as a
          // RuntimeException rather than an IOException.
          try {
            long millis = 5000 - elapsed;
            Log.i(LOG_TAG, "connect() wait for " + millis + " sec to make sure bluetooth is stabled");
            Thread.sleep(millis);
          } catch (InterruptedException e) {
            // wrap into runtime-exception.
            throw new RuntimeException("interrupt:" + e.getMessage());
          }
        }
        // Removing the entry after waiting makes the cool-down apply once per close().
        connectTimes.remove(device.getAddress());
      }
    }
    
    try {     
      ParcelUuid serviceUuid = null;
      
      fallbackMode = false;
      // Mode table: 2, 3 and 4 are recognised setups; 1, 5 and any other value are not, and only 3
      // sets fallbackMode.
      connectMode = AppContextHolder.getPrefInt("connect-mode");
      Log.i(LOG_TAG, "CONNECT-METHOD: " + connectMode);

      boolean recognizedSetup = true;
      switch (connectMode) {
      case 1:
      	fallbackMode = false;
      	recognizedSetup = false;
      	break;
      	
      case 2:
      	fallbackMode = false;
      	recognizedSetup = true;
      	break;
      	
      case 3:
      	fallbackMode = true;
      	recognizedSetup = true;
      	break;
      	
      case 4:
      	fallbackMode = false;
      	recognizedSetup = true;
      	break;
      	
      case 5:
      	fallbackMode = false;
      	recognizedSetup = false;
      	break;
      	
      default:
      	fallbackMode = false;
      	recognizedSetup = false;
      	break;
      }
      
      if (fallbackMode && !recognizedSetup) {
      	Log.e(LOG_TAG, "Failed configuration.");
      	throw new RuntimeException("illegal mode");
      }
      
      // Unrecognised modes use reflection on API 10 (Gingerbread MR1) and later, so mode 1 there
      // creates an insecure socket, while modes 2 to 4 always take the hidden-constructor path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !recognizedSetup) {
      	useReflection = true;
      } else {
      	useReflection = false;
      }
      
      // The JS1 D gets the standard Serial Port Profile UUID only when reflection is used,
      // otherwise none. Other devices get their own UUID unless fallbackMode is set without
      // reflection; for example, mode 3 on another device leaves serviceUuid null.
      if (device.getName().compareTo("Ixrilia JS1 D") == 0) {
        if (useReflection) {
          serviceUuid = new ParcelUuid(
              UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } else {
          serviceUuid = null;
        }
      } else {
        if (useReflection || !fallbackMode) {
          serviceUuid = new ParcelUuid(
              UUID.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));
        } else {
          serviceUuid = null;
        }
      }
      
      Log.i(LOG_TAG, "**** Connecting... ******");
      
      // try to connect, but with limited retries.
      final int MAX_RETRY = 0;
      
      IOException ioexception = null;
      // The loop stops once socket is non-null, which only a successful attempt leaves, because a
      // failed one runs closeQuietly().
      for(int i = 0; socket == null && i <= MAX_RETRY; i++) {
        // wait a bit that doesn't interfere with user
        // cancel action.
        if (i > 0) {
          try {
            Thread.sleep(i * 1000);
          } catch (InterruptedException e) {
            // ignore it.
          }
        }
        
        try {
          try {
            // Mode 5 uses the public secure call. serviceUuid must be non-null on this path and the
            // next.
            if (connectMode == 5) {
              this.socket = device.createRfcommSocketToServiceRecord(serviceUuid.getUuid());
            } else if (useReflection) {
              final Method createInsecureSocket = device.getClass().getMethod(
                  "createInsecureRfcommSocketToServiceRecord", UUID.class);
              this.socket = (BluetoothSocket)
                  createInsecureSocket.invoke(device, serviceUuid.getUuid());
            } else {
              // Mode 4 passes -1 as the port; every other mode on this path passes 1.
              final int port = connectMode == 4 ? -1 : 1;

              final Class<?>[] types = new Class[7];
              int i1 = 0; {
                types[i1++] = int.class;
                types[i1++] = int.class;
                types[i1++] = boolean.class;
                types[i1++] = boolean.class;
                types[i1++] = BluetoothDevice.class;
                types[i1++] = int.class;
                types[i1++] = ParcelUuid.class;
              }

              // The constructor is looked up by its exact seven parameter types and made
              // accessible because it is not public API; a signature mismatch raises
              // NoSuchMethodException, which becomes a RuntimeException below.
              final Constructor<BluetoothSocket> socketConstructor = (
                  Constructor<BluetoothSocket>)
                  BluetoothSocket.class.getDeclaredConstructor(types);              
              socketConstructor.setAccessible(true);
              
              final Object[] args = new Object[7];
              int i2 = 0;
              {
                args[i2++] = BluetoothSocket.TYPE_RFCOMM;
                args[i2++] = -1;
                args[i2++] = false;
                args[i2++] = true;
                args[i2++] = device;
                args[i2++] = port;
                args[i2++] = serviceUuid;
              }
              
              // here comes the call.
              this.socket = socketConstructor.newInstance(args);
            }
          } catch (InvocationTargetException cause) {
            // An IOException from inside the reflected call is rethrown as an IOException, so the
            // outer catch records it as a failed attempt; any other cause becomes a
            // RuntimeException that leaves the loop.
            final Throwable t = cause.getCause();
            if (t != null && t instanceof IOException) {
              throw new IOException("sock: " + t.getMessage());
            } else {
              throw new RuntimeException("sock: " + cause.getMessage());
            }
          } catch (Exception exception) {
            throw new RuntimeException("sock: " + exception.getMessage());
          }

          // Discovery is cancelled first because a running scan slows or disrupts RFCOMM connects.
          if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
          }
          this.socket.connect();
          this.output = socket.getOutputStream();
          this.input = new DataInputStream(socket.getInputStream());
          Log.i(LOG_TAG, "**** Connected. ******");
          // continue skips closeQuietly(), and the loop then ends because socket is set.
          continue;
        } catch (IOException cause) {
          // The failed attempt's exception is kept for the final message, and closeQuietly() below
          // nulls socket so the loop condition allows another attempt.
          ioexception = cause;        
        }
        
        closeQuietly();
      }

      // The last attempt's message is preferred; a missing or empty one becomes "connect failed".
      if (this.socket == null) {
        Log.i(LOG_TAG, "**** Connect failed. ******");
        if (ioexception != null) {
          final String msg = ioexception.getMessage();
          if (msg != null && msg.length() > 0) {
            throw new IOException(msg);
          }
        }
        throw new IOException("connect failed");
      }
    } catch (IllegalArgumentException cause) {
      closeQuietly();
      throw new IOException("failed:" + cause.getMessage());
    } catch (SecurityException cause) {
      closeQuietly();
      throw cause;
    } catch (RuntimeException cause) {
      closeQuietly();
      throw new IOException("failed:" + cause.getMessage());
    }
  }

  @Override
  public final void close() { 
    // Closing a connection that is not open, or is already closed, does nothing.
    if (socket == null) {
      return;
    }
    
    // If closing throws, the close time below is not recorded, so the next open() of this device
    // has no cool-down.
    try {
      closeStreams();
    } catch (IOException cause) {
      // close() declares no exception, so the failure is passed on unchecked.
      throw BluetoothSppConnection.<RuntimeException>rethrowUnchecked(cause);
    }
    
    // remember when the device was closed, so open() can wait before reconnecting.
    connectTimes.put(device.getAddress(), SystemClock.elapsedRealtime()); 
  }

  @Override
  public final boolean isOpen() {
    return socket != null;
  }
  
  @Override
  public final String getName() {
    return this.name;
  }
  
  /**
   * Closes input, then output, then socket; each is nulled even if its close fails, so the
   * connection always ends closed, and only the last failure is thrown while earlier ones are only
   * printed.
   */
  private void closeStreams() throws IOException {
    IOException lastcause = null;
    if (input != null) {
      try {
        this.input.close();
      } catch (IOException cause) {
        lastcause = cause;
        cause.printStackTrace();
      }
      this.input = null;
    }
    
    if (output != null) {
      try {
        this.output.close();
      } catch (IOException cause) {
        lastcause = cause;
        cause.printStackTrace();
      }
      this.output = null;
    }

    if (socket != null) {
      try {
        this.socket.close();
      } catch (IOException cause) {
        lastcause = cause;
        cause.printStackTrace();
      }
      this.socket = null;
    }

    if (lastcause != null) {
      throw lastcause;
    }
  }
  
  /**
   * Cleanup errors are logged and dropped, so the caller's own exception is the one that
   * propagates.
   */
  private void closeQuietly() {
    try {
      closeStreams();
    } catch (IOException cause) {
      Log.i(LOG_TAG, "cleanup failed", cause);
    }
  }

  /**
   * Throws a checked exception without declaring it: the cast to T is unchecked after erasure, so
   * the IOException passes through unchanged, and the RuntimeException return type only lets
   * callers write "throw" for the compiler's flow analysis.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Reads an input event from the remote Controller.
   */
  @Override
  public final byte[] read(byte[] event) throws IOException {
    // Example: a first byte of 0x03 gives length 3, a buffer of at least 4 bytes, payload in
    // event[1..3] and event[0] = 3. Returns null at end of stream. Lengths above 127 are stored as
    // negative bytes, and a reused longer buffer keeps old bytes past the payload, so callers read
    // event[0] & 0xff.
    byte[] temp = new byte[1];
    if (input.read(temp) < 0) {
      return null;
    }

    int length = temp[0] & 0xff;
    if (length < 0) {
      return null;
    }

    // The caller's buffer is reused when it can hold length + 1 bytes; otherwise a new one is
    // made.
    if ((event == null) || (event.length < length + 1))
      event = new byte[length + 1];

    if (socket != null) {
      // readFully blocks until the whole payload arrives and throws EOFException if the stream
      // ends first.
      input.readFully(event, 1, length);
    }
    
    event[0] = (byte) length;
    return event;
  }

  /** Writes an output event to the remote Controller. */
  @Override
  public final void write(byte[] event) throws IOException {
    // The array is sent as given; no length byte is added, so the caller supplies any framing.
    this.output.write(event);
  }

  /**
   * <p>Check if the connection is secure and uses authentication and
   * encryption.</p>
   *
   * @return always return <code>false</code>
   */
  @Override
  public final boolean isSecure() {
    return false;
  }
}
