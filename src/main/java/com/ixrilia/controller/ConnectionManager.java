package com.ixrilia.controller;

import java.util.Vector;

/**
 * Started with start() and stopped with close(); isRunning() tells which state it is in.
 */
public interface ConnectionManager {

	/**
	 * Start the connection manager.
	 */
	public abstract void start();

	/**
	 * Stop the connection manager.
	 */
	public abstract void close();

	/**
	 * Return the current list of connections.
	 */
	public abstract Vector<Connection> getConnections();
	
	/**
	 * Check if the connection manager is running.
	 */
	public abstract boolean isRunning();
}
