/*
 * Exposes one shared ProfileHolder, which is created as a DeviceRegistry when the class loads.
 */
package com.ixrilia.zc.mapping;

import com.ixrilia.controller.DeviceRegistry;

public abstract class ProfileHolder {
    public static ProfileHolder getInstance() {
        return singleton;
    }

    private static final ProfileHolder singleton = new DeviceRegistry();
}
