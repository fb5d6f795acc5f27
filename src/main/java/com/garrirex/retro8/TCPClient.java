/*
 * Client side of a two-device TCP link: it dials the host's TCPServer port, retrying briefly, then
 * passes the socket streams to the shared Multiplayer setup. close() shuts down streams and socket
 * once and reports the disconnect.
 */
package com.garrirex.retro8;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class TCPClient extends Multiplayer
{
	private Socket socket;
	private InetSocketAddress socketAddr;

	public TCPClient(Handler msgHandler, int checkSum, InetAddress hostAddress)
	{
		super(msgHandler, checkSum);
		socketAddr = new InetSocketAddress(hostAddress, TCPServer.PORT);
	}

	protected boolean establish()	
	{		
		int i = 0;
		// Makes up to 11 attempts while running stays true, each with a 200 ms connect timeout;
		// failures are swallowed and retried. After connecting, the read timeout drops to 0, which
		// blocks without limit, and Nagle batching is turned off.
		while (running && i <= 10)
		{
			try
			{
				socket = new Socket();
				socket.setSoTimeout(200);
				socket.connect(socketAddr, 200);
				socket.setSoTimeout(0);
				socket.setTcpNoDelay(true);
				socketAddr = null;
				initConnection(socket.getInputStream(), socket.getOutputStream());
				return true;
			}
			catch(Exception e)
			{
			}
			i++;
		}
		return false;
	}
	

	@Override
	public boolean isServer()
	{
		return false;
	}

	public synchronized void close()
	{
		// The connected check makes repeat calls return early, so the disconnect message is sent
		// at most once per connection.
		if (connected == false)
			return;
		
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
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
		}
		sendMessage(MESSAGE_DISCONNECTED);
	}
}
