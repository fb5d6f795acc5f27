/*
 * Holds open HidDevice connections; HidDevice and its disconnect task lock on the read-only view
 * while using the list.
 */
package com.ixrilia.controller;

import com.ixrilia.zc.mapping.ProfileHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceRegistry extends ProfileHolder 
{
	final ArrayList<Connection> connections = new ArrayList<Connection>(1);
	final List<Connection> connectionsView = Collections.unmodifiableList(connections);
}
