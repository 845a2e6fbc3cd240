package Framework;

import Framework.Network.NetworkManager;
import Framework.PluginManagers.Plugin;
import Framework.PluginManagers.PluginManager;

/** starts a node: adds the plugins named on the command line, then listens until the JVM ends */
public class Framework
{

	public static void main (String [] args) throws Exception
	{
		final Thread		listenThread;

		listenThread = Thread.currentThread ();
		for (int idx = 0 ; idx < args.length ; idx ++)
		{
			PluginManager.AddPlugin ((Plugin)Class.forName (args [idx]).getDeclaredConstructor ().newInstance ());
		}

		// on Ctrl-C or SIGTERM, let startListen run its closing block before the JVM ends
		Runtime.getRuntime ().addShutdownHook (new Thread ()
		{
			public void run ()
			{
				NetworkManager.stopListen ();
				try
				{
					listenThread.join ();
				}
				catch (InterruptedException e)
				{
				}
			}
		});

		new NetworkManager ().startListen ();
	}

}
