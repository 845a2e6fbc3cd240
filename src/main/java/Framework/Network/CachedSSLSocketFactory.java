package Framework.Network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

/** hands out SSL sockets to other nodes and keeps the returned ones for the next call to the same node */
public class CachedSSLSocketFactory
{

	// the free sockets: an ArrayList of SocketData for each "ip:port"
	private static HashMap		freeSockets = new HashMap ();

	/** @return a free cached socket to ip, port, else a new one */
	public static SocketData createSocket (String ip, int port) throws IOException
	{
		ArrayList			free;

		synchronized (CachedSSLSocketFactory.freeSockets)
		{
			free = (ArrayList)CachedSSLSocketFactory.freeSockets.get (ip + ":" + port);
			if (free != null && !free.isEmpty ())
			{
				return (SocketData)free.remove (0);
			}
		}

		return new SocketData (SSLSocketFactory.getDefault ().createSocket (ip, port));
	}

	/** keeps the socket free for the next call to ip, port */
	public static void returnSocket (SocketData socketData, String ip, int port)
	{
		synchronized (CachedSSLSocketFactory.freeSockets)
		{
			((ArrayList)CachedSSLSocketFactory.freeSockets.computeIfAbsent (ip + ":" + port, key -> new ArrayList ())).add (socketData);
		}
	}

	/** closes and drops the free sockets to ip, port */
	public static void removeSocketCache (String ip, int port)
	{
		ArrayList			free;

		synchronized (CachedSSLSocketFactory.freeSockets)
		{
			free = (ArrayList)CachedSSLSocketFactory.freeSockets.remove (ip + ":" + port);
			for (int idx = 0 ; free != null && idx < free.size () ; idx ++)
			{
				((SocketData)free.get (idx)).close ();
			}
		}
	}

}
