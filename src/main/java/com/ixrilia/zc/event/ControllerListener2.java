/*
 * Callback for controller connect, disconnect and battery update events.
 */
package com.ixrilia.zc.event;

public interface ControllerListener2 {
    public void connected(ControllerEvent event);

    public void disconnected(DisconnectEvent event);

    public void batteryUpdate(BatteryEvent event);
}
