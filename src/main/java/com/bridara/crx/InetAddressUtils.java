/*
 * Turns a host string into an InetAddress. Four-part dotted numbers are built directly from their
 * octets, and any other string goes to the system resolver. Addresses built from octets get an
 * empty string written into the private hostName field by reflection. Failures are logged and give
 * null.
 */
package com.bridara.crx;

import android.util.Log;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;

final class InetAddressUtils
{
	static InetAddress resolveHost(String hostName)
	{
		InetAddress address = null;
		byte[] ip = parseIPv4(hostName);
		if (ip == null)
		{
			try
			{
				address = InetAddress.getByName(hostName);
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			address = createAddress(ip);
		}
		
		return address;
	}
	
	static InetAddress createAddress(byte[] ip)
	{
		InetAddress address;
		try
		{
			// A null host with 4 bytes builds the address without any lookup.
			address = InetAddress.getByAddress(null, ip);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			address = null;
		}
		
		// set an empty host name on the created address
		try
		{
			// Any reflection failure only logs a warning, and the address is returned as built.
			Field field = InetAddress.class.getDeclaredField("hostName");
			field.setAccessible(true);
			field.set(address, "");
		}
		catch(Exception e)
		{
			Log.w("InetAddress", "failed injecting hostName for InetAddress: " + e);
		}
		
		return address;
	}
	
	private static byte[] parseIPv4(String host)
	{
		byte[] result = null;
		// Only strings with exactly four parts are parsed; any part that is not an integer, or
		// lies outside 0 to 255, returns null and leads to name resolution.
		final String[] octets = host.split("\\.");
		
		final byte[] b = new byte[] {0,0,0,0};
		if (octets.length == 4)
		{
			for (int i=0; i<4; ++i)
			{
				int d;
				try
				{
					d = Integer.parseInt(octets[i]);
				}
				catch (NumberFormatException e)
				{
					// not a numeric address, resolve it by name
					return result;
				}
				if (d > 255 || d < 0)
					return result;
				b[i] = (byte) d;
			}
			result = b;
		}
		
		return result;
	}
}
