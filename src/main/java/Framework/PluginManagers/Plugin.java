package Framework.PluginManagers;

import Services.NetworkPacket;

/** a plugin of the node: answers the calls that name its number */
public interface Plugin
{

	/** answers the call by setting the reply with setDatabuffer */
	public void call (NetworkPacket packet) throws Exception;

	/** ends the plugin's loop */
	public void stop ();

}
