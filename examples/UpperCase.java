import Framework.Network.NetworkManager;
import Framework.PluginManagers.Plugin;

import Services.NetworkPacket;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** a plugin that answers with the call's data in upper case, and a client that calls it */
public class UpperCase implements Plugin
{

	/** answers with the call's data in upper case */
	public void call (NetworkPacket packet)
	{
		packet.setDatabuffer (new String (packet.getDatabuffer ()).toUpperCase ().getBytes ());
	}

	/** there is no loop to end; says that the node stopped it */
	public void stop ()
	{
		System.out.println ("UpperCase: stopped");
	}

	/** java UpperCase host port words...: sends each word to plugin 0 of that node and prints the reply */
	public static void main (String [] args) throws Exception
	{
		byte []						header;
		NetworkPacket			packet;

		header = ByteBuffer.allocate (60).putInt (8, Integer.parseInt (args [1])).put (12, InetAddress.getByName (args [0]).getAddress ()).array ();
		for (int idx = 2 ; idx < args.length ; idx ++)
		{
			packet = new NetworkPacket (header, args [idx].getBytes ());
			NetworkManager.forwardCallToDestination (packet);
			System.out.println (new String (packet.getDatabuffer ()));
		}
	}

}
