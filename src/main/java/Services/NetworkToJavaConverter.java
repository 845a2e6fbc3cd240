package Services;

import java.nio.ByteBuffer;

/** turns data read from the network into java values */
public class NetworkToJavaConverter
{

	/** @return the int in the four bytes at offset, in network byte order */
	public static int byteArrayToInt (byte [] array, int offset)
	{
		return ByteBuffer.wrap (array, offset, 4).getInt ();
	}

}
