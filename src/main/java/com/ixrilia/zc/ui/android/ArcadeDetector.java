package com.ixrilia.zc.ui.android;

import android.view.InputDevice;

/**
 * Tells whether a keyboard-type input device is an arcade stick: a non-alphabetic keyboard that
 * also reports a D-pad or joystick source.
 */
public final class ArcadeDetector {
    public static boolean isArcade(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null || device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
            return false;
        }
        return device.supportsSource(InputDevice.SOURCE_DPAD) || device.supportsSource(InputDevice.SOURCE_JOYSTICK);
    }
}
