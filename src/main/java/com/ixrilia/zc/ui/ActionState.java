/*
 * Builds a menu's title and entry labels in execute(), then maps the index the user picks to the
 * next state in getItem(). The mode fixed at construction chooses both the labels and that
 * mapping, so the two switches must stay aligned index for index. In mode 2 getItem() reads the
 * device list that execute() stored, so execute() must run first.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.controller.Connection;
import com.ixrilia.strings.ResourceStrings;

import java.util.Vector;

/**
 * Menu states. Mode 0 (pair): disconnect the pad or cancel. Mode 1 (scan): search, switch
 * auto-connect, help or cancel. Mode 2: the devices the last search found, then back. Mode 3: the
 * help text, leading back to the scan menu.
 */
final class ActionState extends SelectionState {
    private final int mode;
    /**
     * Set only by execute() in mode 2, as the searcher's connections at that moment; getItem() in
     * mode 2 indexes this same list, so each label keeps lining up with its device.
     */
    private Vector<Connection> devices;

    ActionState(UiManager manager, int mode) {
        super(manager);
        this.mode = mode;
    }

    @Override
    void execute() {
        ResourceStrings rs = ResourceStrings.getInstance();
        label = rs.getString(mode == 2 ? 20 : 0);
        switch (mode) {
            case 0:
                labels = new String[]{rs.getString(2), rs.getString(4)};
                break;
            case 1:
                // The second entry's label depends on the current auto-connect setting, so it is
                // read again each time execute() runs.
                labels = new String[]{rs.getString(1), rs.getString(manager.isEnabled() ? 7 : 6), rs.getString(3), rs.getString(4)};
                break;
            case 2:
                devices = manager.getSearcher().getConnections();
                // One label per device plus a trailing back entry. For example, 3 devices give 4
                // labels: indexes 0 to 2 are devices and 3 is back. With no devices, back is the
                // only entry.
                labels = new String[devices.size() + 1];
                for (int i = 0; i < devices.size(); i++) {
                    labels[i] = devices.elementAt(i).getName();
                }
                labels[devices.size()] = rs.getString(18);
                break;
            default:
                labels = new String[]{rs.getString(19), rs.getString(18)};
        }
    }

    @Override
    public UiState getItem(int index) {
        switch (mode) {
            case 0:
                if (index == 0) {
                    // Created once and cached on the manager, so later picks reuse the same state.
                    if (manager.disconnectState == null) {
                        manager.disconnectState = new DeviceSearchState(manager, 2);
                    }
                    return manager.disconnectState;
                }
                return manager.getStartState();
            case 1:
                if (index == 0) {
                    return manager.getSearchState();
                } else if (index == 1) {
                    // The toggle is saved at once, before the confirmation state is returned.
                    boolean enable = !manager.isEnabled();
                    manager.setAutoConnect(enable);
                    return manager.confirmState(enable, this);
                } else if (index == 2) {
                    return manager.getHelpState();
                }
                return manager.getStartState();
            case 2:
                // Indexes below the device count pick that device. The back entry, or any larger
                // index, goes to the scan state.
                if (index < devices.size()) {
                    return manager.getSelectState(devices.elementAt(index), this);
                }
                return manager.getScanState();
            default:
                return manager.getScanState();
        }
    }
}
