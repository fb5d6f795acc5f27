/*
 * Base for controller profiles whose identity is the pair of name set and device type. equals,
 * hashCode and toString are all built from getNames and getDeviceType, so a subclass changes its
 * identity by overriding those methods.
 */
package com.ixrilia.zc.mapping;

import java.util.List;
import java.util.Set;

public abstract class ControllerProfile {
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getNames() == null) {
            // Two profiles with null name sets are equal when their device types match.
            return ((ControllerProfile)obj).getNames() == null && getDeviceType() == ((ControllerProfile)obj).getDeviceType();
        }
        return getNames().equals(((ControllerProfile)obj).getNames()) && getDeviceType() == ((ControllerProfile)obj).getDeviceType();
    }

    public int hashCode() {
        if (getNames() == null) {
            return 0 + getDeviceType();
        }
        return getNames().hashCode() + getDeviceType();
    }

    public String toString() {
        if (getNames() == null) {
            // A profile with null names prints as Empty whatever its device type.
            return "Empty";
        }
        return getNames().toString() + ";deviceType=" + getDeviceType();
    }

    /**
     * Defaults to 0, and hashCode adds this value to the hash of the names.
     */
    public int getDeviceType() {
        return 0;
    }

    public abstract Set<String> getNames();

    public abstract List<ButtonConfig> getButtons();

    public abstract List<JoystickState> getJoysticks();
}
