/*
 * Holds the remote address, port and session key in static fields shared process-wide.
 */
package GalviZa;

public final class PtRemoteAddr 
{
	public static String RemoteAddr = null;
	public static int RemotePort = 0;
	public static String SessionKey = "";
}
