package Framework.Network;

import Framework.PluginManagers.PluginManager;

import Services.NetworkPacket;
import Services.NetworkToJavaConverter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocketFactory;

public class NetworkManager
{

	private static final int PORT_TO_LISTEN		= 3071;

	// the number of worker we want always to have
	protected static final int NUM_WORKERS			 = 10;

	// where the key is
	private static String			 keystore					 = "vivaldikeys";
	private static char []		 keystorepass 			 = "<KEYSTORE_PASSWORD>".toCharArray ();
	private static char []		 keypassword  			 = "<KEY_PASSWORD>".toCharArray ();

	protected static volatile boolean continueListen = true;

	protected static ArrayList   reservedWorkers		 = new ArrayList ();
	protected static ArrayList   activeWorkers			 = new ArrayList ();

	// the start port of the free port search
	private static final int			SEARCH_PORT_START = 49257;

	private static final int			MAX_TRY_LOOP = 800 ;

	/** finds a free local port above SEARCH_PORT_START, or 0 if none was found */
	public static int getAFreePort()
	{
		ServerSocket serverSocket;
		int port;
		int tryNr;
		
		port	= SEARCH_PORT_START;
		tryNr	= 0;
		
		// The port is raised before each bind, so the first port tried is SEARCH_PORT_START + 1.
		// Up to MAX_TRY_LOOP + 1 (801) ports are probed.
		while (tryNr <= MAX_TRY_LOOP)
		{
			try 
			{
				port 			= port +1;
				serverSocket = new ServerSocket (port);
				// The probe socket is closed again, so the port is only known to be free at the
				// moment of the check.
				serverSocket.close ();
				break;
			}
			catch (IOException e)
			{
				tryNr = tryNr + 1;
			}
		}
		
		// if we failed after all max try nr, return 0
		if (tryNr > MAX_TRY_LOOP)
		{
			port = 0;
		}
		
		return port;
	}
	
	/** open the server socket and hand incoming connections to the workers */
  public void startListen ()
  {
  		Socket 					clientSocket;
  		Worker 					worker;
  		ServerSocket 		server;
  		Object 					waitObject;

  		waitObject 			= null;
  		
  		// open the server socket and if we don't succeed, stop the 
  		// external vivaldi loops (plugins) as well
      try
      {
        server = NetworkManager.getServer ();
      }
      catch (Exception e)
      {
      	System.out.println ("Framework: Failed to open server socket exiting......");
        PluginManager.StopPlugins ();
        return;
      }

      // now, open the NUM_WORKERS workers
      synchronized (NetworkManager.reservedWorkers)
      {
      	for (int idx = 0 ; idx < NetworkManager.NUM_WORKERS ; idx ++)
      	{
      		worker = new Worker ();
      		new Thread (worker, "worker #" + idx).start ();
      		NetworkManager.reservedWorkers.add (worker);
      	}
      }
      
      // loop as long as we can
      while (NetworkManager.continueListen == true)
      {
      	// wait for a new socket to be connected
      	try
      	{
      		// A failed accept goes back to the loop test, so clearing continueListen ends the loop
      		// at the next accept error.
      		clientSocket = server.accept ();
      	}
      	catch (Exception e)
      	{
      		// if we want to shutdown
      		continue;
      	}
      	
      	// OK, so we get a connect
      	synchronized (NetworkManager.reservedWorkers)
      	{
      		// When every pooled worker is busy, an extra worker thread is started for this
      		// connection alone.
      		if (NetworkManager.reservedWorkers.isEmpty ())
      		{
      		  // this would be a new one
      			worker 	= new Worker ();
      			worker.setSocket (clientSocket);
      			
      			new Thread (worker, "additional worker").start ();
      		}
      		else
      		{
      			// OK, we have a new binding
      			worker = (Worker)NetworkManager.reservedWorkers.remove (0);
      			NetworkManager.activeWorkers.add (worker); 
      			worker.setSocket (clientSocket);
      		}
       }
      	
      	// see if we have to close all our workers
      	if (NetworkManager.continueListen == false)
      	{
      		// mark the fact in the Framework
      		PluginManager.StopPlugins ();

      		// close the socket
      	  try
      	  {
      	    server.close ();
      	  }
      	  catch (IOException e)
      	  {
      	  }

      	  //And now all the rest too of the sleeping workers that's still reserved
      		synchronized (NetworkManager.reservedWorkers)
        	{
      		  // first reservedWorkers
      	    for (int idx = 0 ; idx < NetworkManager.reservedWorkers.size () ; idx ++)
      	    {
      	      worker = (Worker)NetworkManager.reservedWorkers.get (idx);
      	      try
      	      {
      	        worker.stopRun ();
      	      }
      	      catch (Exception e)
      	      {
      	      }
      	    }
      	    
      	    // then activeWorkers
      	    for (int idx = 0 ; idx < NetworkManager.activeWorkers.size () ; idx ++)
      	    {
      	    	worker = (Worker)NetworkManager.activeWorkers.get (idx);
      	    	
      	    	// close the socket, the worker should automatically close dead ;)
      	    	worker.closeSocket ();
      	    }
        	}
      	}
      }
  }
  
	/**
	 * 
	 * @return the Socket to Server 
	 * @throws Exception if it fails
	 */
  private static ServerSocket getServer () throws Exception
	{

		SSLServerSocketFactory 	ssf;

		ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault ();

		return ssf.createServerSocket (NetworkManager.getPort ());
	}

	/** @return the port on which we listen */
	public static int getPort ()
	{
		return NetworkManager.PORT_TO_LISTEN;
	}

	/** ends startListen: clears continueListen and wakes the blocked accept with one connection */
	public static void stopListen ()
	{
		NetworkManager.continueListen = false;
		try
		{
			new Socket ("localhost", NetworkManager.getPort ()).close ();
		}
		catch (IOException e)
		{
		}
	}
	
	
  /** Give up the call in a networkpacket, on to the next one. when the network packet's
   *  returnbuffer is set, you know you are ready to return
   */
  public static void forwardCallToDestination (NetworkPacket networkPacket) throws VivaldiFrameworkProtocolErrorException 
	{
  	SocketData  		socketData;
  	DataInputStream in;
  	BufferedOutputStream os;
  	String          ReceiverIP;
  	int             ReceiverPort;
  	
    // RetriesLeft starts at 1, so a failed exchange is retried once: two attempts in all before the
    // protocol exception is thrown.
    int RetriesLeft = 1;
    boolean FailedConnection = false;
    ReceiverIP	= null;
    ReceiverPort = 0; /* Here dummy values for the catch block */

    do
    {
      try 
      {
    		FailedConnection = false; // not necessary first time but ensures no infinite loop
      	ReceiverIP	 = networkPacket.getReceiverIPAsString ();
      	ReceiverPort = networkPacket.getReceiverPort ();

      	socketData = CachedSSLSocketFactory.createSocket (ReceiverIP, ReceiverPort);

      	in = socketData.getInputStream ();

      	os = socketData.getOutputStream ();
      	// write the packet
      	os.write (networkPacket.getByteArray ());
      	os.flush ();

      	// The socket goes back to the cache only after the whole reply is read. This way the next
      	// caller never gets a stream with unread bytes on it.
      	networkPacket.setDatabuffer (NetworkManager.readNetworkPacketFromInputStream (in).getDatabuffer ());
      	// reuse the communicatino channel
      	CachedSSLSocketFactory.returnSocket (socketData, ReceiverIP, ReceiverPort);
      }
      catch (Exception e)
      {
      	RetriesLeft -= 1;
      	if (RetriesLeft < 0)
      	{
      		System.out.println ("Socket connection to " + ReceiverIP + "failed  on retry\n");
      		throw new VivaldiFrameworkProtocolErrorException ();
      	} 
      	else
      	{
      		System.out.println ("Socket connection to " + ReceiverIP + "failed, try again\n");
      		FailedConnection = true;
      		// The cached socket to this receiver is dropped so the retry opens a fresh connection
      		// instead of reusing the broken one.
      		CachedSSLSocketFactory.removeSocketCache  (ReceiverIP, ReceiverPort);
      	}
      } 
    } while (FailedConnection);
  }

  /**
   * reads a networkpack from the inputstream
   * @param in  the inputstream
   * @return a Networkpacket
   * @throws IOException when it fails
   */
	public static NetworkPacket readNetworkPacketFromInputStream (DataInputStream in) throws IOException
	{
  	byte [] 									buffer;
  	byte []										tmpByteArray;
  	int												BytesRead;

  	// OK, here we have to get the length of the next packet
		tmpByteArray = new byte [60];

		// Every packet begins with a fixed 60-byte header. The sender port is at offset 0 and the
		// payload length at offset 56.
		in.readFully (tmpByteArray);

		int recvserlen						 	= NetworkToJavaConverter.byteArrayToInt (tmpByteArray, 56);
		
		// A negative payload length cannot be read, so it ends the call here instead of reaching
		// the read loop.
		if (recvserlen < 0)
		{
			throw new IOException ("invalid packet length " + recvserlen);
		}
		
    // get the data
    if (recvserlen != 0)
    {
      	// read the object, growing the buffer only as data arrives
      	ByteArrayOutputStream received = new ByteArrayOutputStream (Math.min (recvserlen, 8192));
      	byte [] chunk = new byte [Math.min (recvserlen, 8192)];
      	BytesRead = 0;
      	int totalRead = 0;
      	do
      	{
      		// Each read asks for at most the bytes still owed, so nothing past this packet is
      		// taken from the stream. A later packet on a reused socket stays unread.
      		BytesRead = in.read (chunk, 0, Math.min (chunk.length, (recvserlen - totalRead)));
      		if (BytesRead < 0)
      		{
      			throw new EOFException ();
      		}
      		if (BytesRead == 0)
      		{
      			break;
      		}
      		received.write (chunk, 0, BytesRead);
      		totalRead += BytesRead;
      	}
      	while (recvserlen != totalRead);
      	
      	buffer = received.toByteArray ();
     }
     else
     {
      	// A declared length of zero gives a packet with a null data buffer, not an empty array.
      	buffer = null;
     }
     
     // build a network packet from here
     return new NetworkPacket (tmpByteArray, buffer);
  }

  

}
