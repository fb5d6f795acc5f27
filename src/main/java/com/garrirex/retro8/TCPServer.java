/*
 * Host side of the two-device TCP link: it listens on a fixed port for one peer, hands that peer's
 * streams to the shared Multiplayer setup, and stops listening once a peer joins. close() releases
 * the listener and, after a connection, the streams and socket.
 */
package com.garrirex.retro8;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class TCPServer extends Multiplayer
{
	/**
	 * TCPClient connects to this same port, so both ends must agree on it.
	 */
	static int PORT = 13371;
	private Socket socket;
	private ServerSocket serverSocket;

	public TCPServer(Handler msgHandler, int checkSum, InetAddress bindAddress) throws IOException
	{
		super(msgHandler, checkSum);
		// A backlog of 1 queues at most one pending connection, and a 1000 ms accept timeout lets
		// establish() recheck running about once a second.
		serverSocket = new ServerSocket(PORT, 1, bindAddress);
		serverSocket.setSoTimeout(1000);
		Log.v("RETRO8", String.format("connect = %s", bindAddress.toString()));
	}

	protected boolean establish()	
	{
		while (running)
		{
			try
			{
				// Timeouts from accept land in the empty catch and the loop simply tries again.
				// Closing serverSocket right after accepting means no second peer can join.
				socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
				socket.setSoTimeout(0);
				serverSocket.close();
				initConnection(socket.getInputStream(), socket.getOutputStream());
				return true;
			}
			catch(Exception e)
			{
			}
		}		
		return false;
	}
	
	@Override
	public boolean isServer()
	{
		return true;
	}
	
	/**
	 * Synchronized, and the connected check makes it run once. Before a peer joined it closes only
	 * the listener, which frees the port.
	 */
	public synchronized void close()
	{
		if (connected == false)
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException e)
			{
			}
			return;
		}

		connected = false;
		try
		{
			if (outputstream != null)
				outputstream.close();
		}
		catch (IOException e)
		{
		}
		try
		{
			if (inputstream != null)
				inputstream.close();
		}
		catch (IOException e)
		{
		}
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		}
		catch (IOException e)
		{
		}
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
		}
		sendMessage(MESSAGE_DISCONNECTED);
	}
}
