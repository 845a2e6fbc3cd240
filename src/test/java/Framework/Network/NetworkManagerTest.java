/*
 * Tests NetworkManager from both sides. One test runs a listener on its own thread, waits until
 * its port accepts, forwards calls through the client path to a test plugin, then expects
 * stopListen to end the listener and stop the plugins. The other tests feed hand-built byte
 * streams to the packet reader and check the free-port search.
 */
package Framework.Network;

import static org.junit.Assert.*;

import Framework.PluginManagers.Plugin;
import Framework.PluginManagers.PluginManager;

import Services.NetworkPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class NetworkManagerTest
{

	private static boolean stopped;
	/**
	 * Counts plugin calls over the run: "one" is call 1, the first try of "two" is call 2 and
	 * throws, and its retry is call 3.
	 */
	private static int     calls;

	/** forwards data to the plugin number at 127.0.0.1, port and returns the reply */
	private static String call (int port, int plugin, String data) throws Exception
	{
		NetworkPacket packet;

		// Port at 8, IPv4 address at 12 and plugin number at 16, as NetworkPacket reads them;
		// getByteArray fills in the length at 56.
		packet = new NetworkPacket (ByteBuffer.allocate (60).putInt (8, port).put (12, new byte [] {127, 0, 0, 1}).putInt (16, plugin).array (), data.getBytes ());
		NetworkManager.forwardCallToDestination (packet);
		return new String (packet.getDatabuffer ());
	}

	@Test (timeout = 30000)
	public void servesForwardedCallsAndStops () throws Exception
	{
		Thread listen;

		// The call to plugin 0 only reaches this plugin when it is the first one added in the JVM.
		PluginManager.AddPlugin (new Plugin ()
		{
			public void call (NetworkPacket packet) throws Exception
			{
				// the second call fails, so its retry answers
				if (++NetworkManagerTest.calls == 2)
				{
					throw new Exception ();
				}
				packet.setDatabuffer (("re:" + new String (packet.getDatabuffer ())).getBytes ());
			}

			public void stop ()
			{
				NetworkManagerTest.stopped = true;
			}
		});
		listen = new Thread (() -> new NetworkManager ().startListen ());
		listen.start ();
		// A plain connect is retried every 100 ms until the listener thread has bound its port.
		while (true)
		{
			try
			{
				new Socket ("localhost", NetworkManager.getPort ()).close ();
				break;
			}
			catch (IOException e)
			{
				Thread.sleep (100);
			}
		}

		assertEquals ("re:one", NetworkManagerTest.call (NetworkManager.getPort (), 0, "one"));
		assertEquals ("re:two", NetworkManagerTest.call (NetworkManager.getPort (), 0, "two"));
		// Plugin 1 was never added, so the serving side fails on every try.
		assertThrows (VivaldiFrameworkProtocolErrorException.class, () -> NetworkManagerTest.call (NetworkManager.getPort (), 1, "x"));

		NetworkManager.stopListen ();
		// The join is bounded so that a listener that keeps running fails the assertion instead of
		// hanging.
		listen.join (10000);
		assertFalse (listen.isAlive ());
		assertTrue (NetworkManagerTest.stopped);
	}

	@Test
	public void forwardToClosedPortFails () throws Exception
	{
		assertThrows (VivaldiFrameworkProtocolErrorException.class, () -> NetworkManagerTest.call (NetworkManager.getAFreePort (), 0, "x"));
	}

	/** @return a stream that holds the bytes */
	private static DataInputStream stream (byte [] bytes)
	{
		return new DataInputStream (new ByteArrayInputStream (bytes));
	}

	@Test
	public void readsOnePacketOfTheGivenLength () throws Exception
	{
		DataInputStream in;

		in = NetworkManagerTest.stream (ByteBuffer.allocate (9120).put (new NetworkPacket (new byte [60], new byte [9000]).getByteArray ()).put (new byte [60]).array ());
		// 9060 packet bytes are followed by 60 zero bytes, a header with length 0, which is
		// expected to give null data.
		assertEquals (9000, NetworkManager.readNetworkPacketFromInputStream (in).getDatabuffer ().length);
		assertNull (NetworkManager.readNetworkPacketFromInputStream (in).getDatabuffer ());

		assertThrows (IOException.class, () -> NetworkManager.readNetworkPacketFromInputStream (NetworkManagerTest.stream (ByteBuffer.allocate (60).putInt (56, -1).array ())));
		// Keeps the 60-byte header and 2 of the 5 data bytes, so the stream ends mid-data.
		assertThrows (EOFException.class, () -> NetworkManager.readNetworkPacketFromInputStream (NetworkManagerTest.stream (Arrays.copyOf (new NetworkPacket (new byte [60], "abcde".getBytes ()).getByteArray (), 62))));
	}

	@Test
	public void freePortSkipsATakenPort () throws Exception
	{
		int port;

		try (ServerSocket taken = new ServerSocket (49258))
		{
			port = NetworkManager.getAFreePort ();
		}
		assertTrue (port > 49258);
		new ServerSocket (port).close ();
	}

}
