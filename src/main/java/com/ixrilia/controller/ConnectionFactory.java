package com.ixrilia.controller;

/**
 * Creates {@link Connection}s to remote Controllers and gives access to the
 * underlying {@link ConnectionManager}.
 */
public interface ConnectionFactory {

	/**
	 * Get the underlying connection manager.
	 */
	public abstract ConnectionManager getManager();
	
	/**
	 * Create a {@link Connection}.
	 * 
	 * @param name Name for the connection.
	 * 
	 * @param url the remote device's URI.
	 */
	public abstract Connection createConnection(String name, String url);
}
