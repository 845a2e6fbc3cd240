package Framework.Network;

import Framework.PluginManagers.PluginManager;

import Services.NetworkPacket;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/** serves the calls that come in on the connection NetworkManager hands it */
public class Worker implements Runnable
{

	private volatile Socket		socket;
	private boolean						continueRun = true;

	/** hands the worker a connection and wakes it */
	public synchronized void setSocket (Socket socket)
	{
		this.socket = socket;
		this.notify ();
	}

	/** ends the worker while it waits for a connection */
	public synchronized void stopRun ()
	{
		this.continueRun = false;
		this.notify ();
	}

	/** closes the connection, which ends the serving of it */
	public void closeSocket ()
	{
		try
		{
			this.socket.close ();
		}
		catch (IOException e)
		{
		}
	}

	/** @return true when a connection was handed on, false when the worker has to end */
	private synchronized boolean waitForSocket () throws InterruptedException
	{
		while (this.socket == null && this.continueRun == true)
		{
			this.wait ();
		}

		return this.socket != null;
	}

	/** serves one connection after the other until the worker has to end */
	public void run ()
	{
		DataInputStream				in;
		BufferedOutputStream	os;
		NetworkPacket					packet;

		try
		{
			while (this.waitForSocket ())
			{
				// answer the calls until the connection ends or fails
				try
				{
					in = new DataInputStream (this.socket.getInputStream ());
					os = new BufferedOutputStream (this.socket.getOutputStream ());
					while (true)
					{
						packet = NetworkManager.readNetworkPacketFromInputStream (in);
						PluginManager.CallPlugin (packet);
						os.write (packet.getByteArray ());
						os.flush ();
					}
				}
				catch (Exception e)
				{
				}
				this.closeSocket ();

				// a pooled worker waits in reservedWorkers for the next socket, an additional one ends
				synchronized (NetworkManager.reservedWorkers)
				{
					this.socket = null;
					if (NetworkManager.activeWorkers.remove (this) == false || NetworkManager.continueListen == false)
					{
						return;
					}
					NetworkManager.reservedWorkers.add (this);
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}

}
