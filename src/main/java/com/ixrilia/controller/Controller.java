/*
 * Represents one controller: it keeps listener lists, fans button, joystick, battery and
 * connection events out to them, and tracks a single active connection. connect() either attaches
 * and opens an AbstractConnection directly, or starts a ConnectionReader thread and blocks until
 * it finishes, then checks its error and success. disconnect() closes the direct connection, or
 * stops the reader and waits up to 5 seconds for its thread. listenerLock guards the listener
 * lists and all notification; connectionLock guards reader and activeConnection.
 */
package com.ixrilia.controller;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ButtonListener;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.ControllerListener2;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.event.JoystickListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/** The <code>Controller</code> object represents a physical Ixrilia Controller. */
public final class Controller {

  private static String cachedVersion;
  
  /**
   * Reads at most 16 bytes from the classpath resource "/zcv", keeps the text before the first
   * newline and trims it; trim also drops the zero bytes left when the resource is shorter.
   * Example: "1.2.3\n" gives "1.2.3". Without the resource, or on a read error, "0.0.0" is cached
   * instead.
   */
  public static String getVersion() {
    if (cachedVersion == null) {
      String version = "0.0.0";
      try {
        final InputStream res = Controller.class.getResourceAsStream("/zcv");
        if (res != null) {
          final byte[] bytes = new byte[16]; {
            int i = 0;
            do {
              // read may return fewer bytes than asked, so the loop continues until 16 bytes are
              // in or the stream ends.
              int ret = res.read(bytes, i, bytes.length - i);
              if (ret < 0) {
                break;
              }
              i += ret;
            } while (i < bytes.length);
          }
          
          String v = new String(bytes);
          int idx = v.indexOf('\n');
          if (idx >= 0) {
            v = v.substring(0, idx);
          }
          v = v.trim();
          version = v;
        }
      } catch (IOException ignore) {
        // ignore it.
      }
      cachedVersion = version;
    }
    
    return cachedVersion;
  }

  public ValueTable table;
  
  final int instanceId;
  private final Object listenerLock = new Object();
  private final Object connectionLock = new Object();
  private Vector<ControllerListener2> statusListeners = null;
  private Vector<ButtonListener> buttonListeners = null;
  private Vector<JoystickListener> joystickListeners = null;
  private volatile boolean eventsEnabled = true;
  private ConnectionReader reader = null;
  /**
   * disconnect() sets this false before closing, and notifyDisconnected() resets it to true
   * afterwards, so the DisconnectEvent carries false when disconnect() started the closing.
   */
  private boolean closedByUser = true;
  private AbstractConnection activeConnection;
  /**
   * One flag per button, cleared after each successful reader-based connect().
   */
  private final boolean[] buttonStates = new boolean[4];
  
  public int reportMode = 1;
  
  public Controller(final int instanceNumber, final int type) {
    super();
    instanceId = 1;
  }

  /**
   * Listeners are kept in the order added, and a listener added twice is notified twice.
   */
  public final void addStatusListener(ControllerListener2 controllerlistener) {
    synchronized (listenerLock) {
      if (statusListeners == null) {
        statusListeners = new Vector<>(1);
      }

      statusListeners.addElement(controllerlistener);
    }
  }

  public final void addButtonListener(ButtonListener buttonlistener) {
    synchronized (listenerLock) {
      if (buttonListeners == null) {
        buttonListeners = new Vector<>(1);
      }
      buttonListeners.addElement(buttonlistener);
    }
  }

  public final void addJoystickListener(JoystickListener joystickListener) {
    synchronized (listenerLock) {
      if (joystickListeners == null) {
        joystickListeners = new Vector<>(1);
      }
      joystickListeners.addElement(joystickListener);
    }
  }

  /**
   * Returns false without notifying when events are disabled, and true otherwise, even with no
   * listeners. Listeners run while listenerLock is held, so adding a listener from another thread
   * waits until dispatch ends.
   */
  final boolean notifyButtonPressed(int button) {
    synchronized (listenerLock) {
      if (eventsEnabled) {
        if (buttonListeners != null) {
          ButtonEvent e = new ButtonEvent(this, button);
          // size() is read on every pass, so a listener that a listener adds on this thread during
          // dispatch is also called.
          for (int i = 0; i < buttonListeners.size(); i++) {
            buttonListeners.elementAt(i).buttonPressed(e);
          }
        }
      } else {
        return false;
      }
      return true;
    }

  }

  final boolean notifyButtonReleased(int button) {
    synchronized (listenerLock) {
      if (eventsEnabled) {
        if (buttonListeners != null) {
          ButtonEvent e = new ButtonEvent(this, button);
          for (int i = 0; i < buttonListeners.size(); i++) {
            buttonListeners.elementAt(i).buttonReleased(e);
          }

        }
      } else {
        return false;
      }
      return true;
    }

  }

  final boolean notifyJoystickMoved(int joystick, int x, int y, int minX, int maxX, int minY, int maxY) {
    synchronized (listenerLock) {
      if (eventsEnabled) {
        if (joystickListeners != null) {
          JoystickEvent e = new JoystickEvent(this, joystick, x, y, minX, maxX, minY, maxY);
          for (int i = 0; i < joystickListeners.size(); i++) {
            joystickListeners.elementAt(i).joystickMoved(e);
          }
        }
      } else {
        return false;
      }
      return true;
    }
  }

  final void notifyBattery(int current, int warning, int minimum, int maximum) {
    synchronized (listenerLock) {
      if (eventsEnabled) {
        if (statusListeners != null) {
          BatteryEvent e = new BatteryEvent(this, current, warning, minimum, maximum);
          for (int i = 0; i < statusListeners.size(); i++) {
            statusListeners.elementAt(i).batteryUpdate(e);
          }
        }
      }
    }
  }
  
  final void notifyConnected() {
    synchronized (listenerLock) {
      if (eventsEnabled) {
        if (statusListeners != null) {
          ControllerEvent e = new ControllerEvent(this);
          for (int i = 0; i < statusListeners.size(); i++) {
            statusListeners.elementAt(i).connected(e);
          }
        }
      }
    }
  }

  /**
   * Listeners see the event first; reader and activeConnection are then cleared even when events
   * are disabled, which makes isConnected() false.
   */
  final void notifyDisconnected() {
    synchronized (listenerLock) {
      if (eventsEnabled) {
        if (statusListeners != null) {
          DisconnectEvent e = new DisconnectEvent(this, closedByUser);
          for (int i = 0; i < statusListeners.size(); i++) {
            statusListeners.elementAt(i).disconnected(e);
          }
        }
      }
    }

    // connectionLock is taken only after listenerLock is released, so this method never holds both
    // locks at once.
    synchronized (connectionLock) {
      reader = null;
      activeConnection = null;
    }

    closedByUser = true;
  }

  /**
   * True if the direct connection is open, or if a reader exists whose connection is open and
   * which reported success.
   */
  public final boolean isConnected() {
    synchronized (connectionLock) {
      boolean flag;
      if (activeConnection == null || !activeConnection.isOpen()) {
        if (reader == null || reader.connection == null || !reader.connection.isOpen() || !reader.succeeded) {
          flag = false;
        } else {
          flag = true;
        }
      } else {
        flag = true;
      }

      return flag;
    }
  }

  /**
   * Throws IllegalStateException if a connection is already up.
   */
  public final void connect(Connection connection) throws IOException {
    synchronized (connectionLock) {

      if (isConnected()) {
        throw new IllegalStateException();
      }

      if (connection instanceof AbstractConnection) {
        AbstractConnection abstractconnection = (AbstractConnection) connection;
        // attach() runs before open(), and activeConnection is set only after open() returns, so a
        // failed open leaves this Controller disconnected.
        abstractconnection.attach(this);
        abstractconnection.open();
        activeConnection = abstractconnection;
        return;
      }

      // This null check comes after the instanceof test because null is never an instance, so a
      // null connection reaches this point.
      if (connection == null) {
        throw new NullPointerException();
      }

      reader = new ConnectionReader(this, connection);
      // The calling thread blocks in awaitFinish() while still holding connectionLock.
      reader.thread.start();

      try {
        reader.awaitFinish();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // Only SecurityException and IOException are rethrown unchanged; otherwise a reader that did
      // not succeed gives a plain IOException.
      if (reader.error != null) {
        if (reader.error instanceof SecurityException) {
          throw (SecurityException) reader.error;
        }
        if (reader.error instanceof IOException) {
          throw (IOException) reader.error;
        }
      }

      if (!reader.succeeded) {
        throw new IOException();
      }

      Arrays.fill(buttonStates, false);
    }

  }

  /**
   * Does nothing when not connected.
   */
  public final void disconnect() throws IOException {
    synchronized (connectionLock) {

      if (!isConnected()) {
        return;
      }

      closedByUser = false;

      if (activeConnection != null) {
        activeConnection.close();
        activeConnection = null;
        return;
      }

      ConnectionReader connectionReader = reader;
      try {
        connectionReader.stop();

        try {
          long duration = 0;

          // Polls the reader thread every 250 ms for at most 5000 ms; wait() releases
          // connectionLock meanwhile, so code that needs that lock, such as notifyDisconnected(),
          // can run.
          while (duration < 5000 && connectionReader.thread.isAlive()) {
            connectionLock.wait(250);
            duration += 250;
          }

          if (connectionReader.thread.isAlive()) {
            System.err.println(connectionReader.getClass().getName() + ":" + "Failed to join() with reader thread; " + "reader thread did not properly exit");
          }

        } catch (InterruptedException interruptedexception) {
          // no one cares.
        }

      } finally {
        // reader is cleared even if stop() or the wait throws.
        reader = null;
      }
    }

  }
}
