package Services;

import java.nio.ByteBuffer;

/** one call between nodes: a 60-byte header (see README) and a data buffer */
public class NetworkPacket
{

	private byte []			header;
	private byte []			databuffer;

	public NetworkPacket (byte [] header, byte [] databuffer)
	{
		this.header			= header;
		this.databuffer	= databuffer;
	}

	/** @return the receiver's IPv4 address, as "127.0.0.1" */
	public String getReceiverIPAsString ()
	{
		return (this.header [12] & 0xff) + "." + (this.header [13] & 0xff) + "." + (this.header [14] & 0xff) + "." + (this.header [15] & 0xff);
	}

	/** @return the receiver's port */
	public int getReceiverPort ()
	{
		return NetworkToJavaConverter.byteArrayToInt (this.header, 8);
	}

	/** @return the number of the plugin that answers the call */
	public int getPluginNumber ()
	{
		return NetworkToJavaConverter.byteArrayToInt (this.header, 16);
	}

	/** @return the data, or null when there is none */
	public byte [] getDatabuffer ()
	{
		return this.databuffer;
	}

	/** sets the data, the reply of a call */
	public void setDatabuffer (byte [] databuffer)
	{
		this.databuffer = databuffer;
	}

	/** @return the header with the current data length at 56, followed by the data */
	public byte [] getByteArray ()
	{
		byte []			data;

		data = (this.databuffer == null) ? new byte [0] : this.databuffer;

		return ByteBuffer.allocate (60 + data.length).put (this.header).putInt (56, data.length).put (data).array ();
	}

}
