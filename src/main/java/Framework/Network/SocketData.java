package Framework.Network;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/** one socket to another node with its streams, made once so that a reused socket keeps them */
public class SocketData
{

	private Socket								socket;
	private DataInputStream				in;
	private BufferedOutputStream	os;

	public SocketData (Socket socket) throws IOException
	{
		this.socket	= socket;
		this.in			= new DataInputStream (socket.getInputStream ());
		this.os			= new BufferedOutputStream (socket.getOutputStream ());
	}

	/** @return the stream the replies are read from */
	public DataInputStream getInputStream ()
	{
		return this.in;
	}

	/** @return the stream the calls are written to */
	public BufferedOutputStream getOutputStream ()
	{
		return this.os;
	}

	/** closes the socket */
	public void close ()
	{
		try
		{
			this.socket.close ();
		}
		catch (IOException e)
		{
		}
	}

}
