package Framework.PluginManagers;

import Services.NetworkPacket;

import java.util.ArrayList;

/** keeps the plugins of this node and hands each call to the one it names */
public class PluginManager
{

	private static ArrayList		plugins = new ArrayList ();

	/** adds the plugin; @return its number */
	public static synchronized int AddPlugin (Plugin plugin)
	{
		PluginManager.plugins.add (plugin);

		return PluginManager.plugins.size () - 1;
	}

	/** hands the call to the plugin that the packet names */
	public static void CallPlugin (NetworkPacket packet) throws Exception
	{
		((Plugin)PluginManager.plugins.get (packet.getPluginNumber ())).call (packet);
	}

	/** stops every plugin */
	public static synchronized void StopPlugins ()
	{
		for (int idx = 0 ; idx < PluginManager.plugins.size () ; idx ++)
		{
			((Plugin)PluginManager.plugins.get (idx)).stop ();
		}
	}

}
