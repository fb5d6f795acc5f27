package com.ixrilia.controller;

import java.util.Vector;

/**
 * Keeps one Connection per Controller instance number, plus an enabled flag for the whole
 * registry.
 */
public interface ConnectionRegistry {

	public abstract boolean isEnabled();

	public abstract void setEnabled(boolean flag);

	public abstract Connection getConnection(int i);

	/**
	 * Sets a connection object for an instance of a Controller.
	 * 
	 * @param instanceNumber The instance number of the Controller.
	 * @param connection the connection to use for that instance
	 */
	public abstract void setConnection(int instanceNumber, Connection connection);

	/**
	 * List the connections.
	 */
	public abstract Vector<Connection> listConnections();
}
