/*
 * Reaches android.view.InputDevice and its MotionRange through reflection, so the class loads on
 * any API level. Constants and static lookups are read only on Gingerbread or later, and motion
 * ranges only on Honeycomb MR1 or later. Below those levels, or on any reflection failure, the
 * stack trace is printed and a neutral value comes back: 0, null, an empty array or an empty list.
 * getDeviceIds() lists ids, getDevice() wraps one device, and the instance methods query that
 * wrapped object.
 */
package com.ixrilia.controller;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection based implementation for input device.
 */
final class InputDeviceCompat {

  /** Class of the InputDevice. */
  private final static Class<?> inputDeviceClass = loadClass("android.view.InputDevice");

  /**
   * These depend on inputDeviceClass being set first, which holds because static initialisers run
   * in textual order; placed above it, each read would hit a null class and give 0.
   */
  static final int sourceClassMask = readIntConstant("SOURCE_CLASS_MASK");
  static final int sourceKeyboard = readIntConstant("SOURCE_KEYBOARD");
  static final int sourceTouchscreen = readIntConstant("SOURCE_TOUCHSCREEN");
  static final int keyboardTypeAlphabetic = readIntConstant("KEYBOARD_TYPE_ALPHABETIC");
  static final int sourceGamepad = readIntConstant("SOURCE_GAMEPAD");
  static final int sourceJoystick = readIntConstant("SOURCE_JOYSTICK");

  /** Instance of input device to query. */
  private Object device = null;
  
  private InputDeviceCompat(final Object device) {
    this.device = device;
  }

  /**
   * Reads a public static int field by name; returns 0 below Gingerbread, or when the class or
   * field is missing, because every exception is caught and printed.
   */
  private static int readIntConstant(final String name) {
    int ret = 0;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        ret = inputDeviceClass.getField(name).getInt(null);
      } catch (Exception nsfe) {
        nsfe.printStackTrace();
      }
    }
    
    return ret;
  }
  
  /**
   * Get device id list.
   */
  static int[] getDeviceIds() {
    // Starts as an empty array, so callers never get null, even below Gingerbread or on failure.
    int[] ret = new int[0];
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        // InputDevice.getDeviceIds()
        final Method getDeviceIdsMethod = inputDeviceClass.getMethod("getDeviceIds");
        ret = (int[]) getDeviceIdsMethod.invoke(null);
      } catch (Exception nsme) {
        nsme.printStackTrace();
      }
    }
    
    return ret;
  }
  
  /**
   * Get device by given id.
   */
  static InputDeviceCompat getDevice(final int id) {
    // Null below Gingerbread, when the platform has no device for the id, or when reflection
    // fails; a wrapper is made only for a real device.
    InputDeviceCompat dc = null;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        // InputDevice.getDevice(int)
        final Method getDeviceMethod = inputDeviceClass.getMethod("getDevice", int.class);

        final Object device = getDeviceMethod.invoke(null, id);
        if (device != null) {
          dc = new InputDeviceCompat(device);
        }
      } catch (Exception nsme) {
        nsme.printStackTrace();
      }
    }
    
    return dc;  
  }

  /**
   * Get the sources.
   */
  final int getSources() {
    // Each instance method looks up its Method again on every call and returns 0 or null on any
    // failure, so a zero result can also mean the lookup failed.
    int i = 0;
    
    try {
      // InputDevice.getSources()
      final Method getSourcesMethod = inputDeviceClass.getMethod("getSources");
      i = (Integer) getSourcesMethod.invoke(device);
    } catch (Exception nsme) {
      nsme.printStackTrace();
    }
    
    return i;
  }
  
  final int getId() {
    int i = 0;
    
    try {
      // InputDevice.getId()
      final Method m = inputDeviceClass.getMethod("getId");
      i =  (Integer) m.invoke(device);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    
    return i;
  }
  
  /**
   * Get device name.
   */
  final String getName() {
    String s = null;
    
    try {
      // InputDevice.getName()
      final Method m = inputDeviceClass.getMethod("getName");
      s = (String) m.invoke(device);
    } catch (Exception cause) {
      cause.printStackTrace();
    }
    
    return s;
  }
  
  /**
   * Get keyboard type.
   */
  public final int getKeyboardType() {
    int i = 0;
    
    try {
      // InputDevice.getKeyboardType()
      final Method m = inputDeviceClass.getMethod("getKeyboardType");
      i = (Integer) m.invoke(device);
    } catch (Exception nsme) {
      nsme.printStackTrace();
    }
    
    return i;
  }

  /** Get the motion ranges. */
  final List<MotionRange> getMotionRanges() {
    final List<MotionRange> resultList = new ArrayList<MotionRange>();
    
    // Motion ranges need Honeycomb MR1 or later, otherwise the list stays empty; a new list is
    // returned in every case, never null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      try {        
        // InputDevice.getMotionRanges()
        @SuppressWarnings("unchecked")
        final List<Object> list = (List<Object>)
            inputDeviceClass.getMethod("getMotionRanges").invoke(device);
        for (final Object o: list) {
          resultList.add(new MotionRange(o));
        }
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    
    return resultList;
  }

  static final class MotionRange {

    /**
     * Loaded when MotionRange is first used, not when the outer class loads; "$" is how
     * Class.forName names a nested class.
     */
    private final static Class<?> motionRangeClass = loadClass("android.view.InputDevice$MotionRange");
    
    /**
     * Instance of motion range to query.
     */
    private Object motionRange;
    
    private MotionRange(final Object motionRange) {
      this.motionRange = motionRange;
    }

    /** Get the related axis. */
    public final int getAxis() {
      int i = 0;
      
      try {
        // InputDevice.MotionRange.getAxis()
        final Method getAxisMethod = motionRangeClass.getMethod("getAxis");
        i = (Integer) getAxisMethod.invoke(motionRange);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      return i;
    }

    /** Get the flat value. */
    public final float getFlat() {
      float f = 0.0F;
      
      try {
        // InputDevice.MotionRange.getFlat()
        final Method getFlatMethod = motionRangeClass.getMethod("getFlat");
        f = (Float) getFlatMethod.invoke(motionRange);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      
      return f;
    }
    
    /** Get the max. */
    public final float getMax() {
      float f = 0.0F;
      
      try {
        // InputDevice.MotionRange.getMax()
        final Method getMaxMethod = motionRangeClass.getMethod("getMax");
        f = (Float) getMaxMethod.invoke(motionRange);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      
      return f;
    }

    /** Get the min. */
    public final float getMin() {
      float f = 0.0F;
      
      try {
        // InputDevice.MotionRange.getMin()
        final Method getMinMethod = motionRangeClass.getMethod("getMin");
        f = (Float) getMinMethod.invoke(motionRange);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      
      return f;
    }
  }

  /**
   * Returns null when the class is absent; later reflective reads on it then fail inside their own
   * catch blocks and return defaults.
   */
  private static Class<?> loadClass(final String n) {
    Class<?> clazz = null;
    
    try {
      clazz = Class.forName(n);
    } catch (ClassNotFoundException exception) {
      exception.printStackTrace();
    }
    
    return clazz;
  }
}
