package Framework.Network;

/** a call to another node failed, after the retry */
public class VivaldiFrameworkProtocolErrorException extends Exception
{
}
