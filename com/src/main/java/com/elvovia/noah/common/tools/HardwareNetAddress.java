package com.elvovia.noah.common.tools;

import java.net.NetworkInterface;

/**
 * Encapsulates the details of the network interface.
 */
public class HardwareNetAddress
{
	/**
	 * All four values are captured once in the constructor, so later changes to the interface are
	 * not reflected.
	 */
	String name;

	String displayName;

	String address;

	long addressID;

	/**
	 * Creates an encapsulate from a network object.
	 *
	 * @param net
	 *            the network object
	 */
	public HardwareNetAddress(NetworkInterface net)
	{
		name = net.getName();
		displayName = net.getDisplayName();
		extractAddress(net);
	}

	/**
	 * Extracts the binary representation of the mac address and also creates a
	 * human readable version.
	 */
	protected void extractAddress(NetworkInterface net)
	{
		try
		{
			// Reset first so that a failure leaves address null and addressID 0.
			address = null;
			addressID = 0;
			byte mac[] = net.getHardwareAddress();
			// getHardwareAddress returns null for interfaces without a hardware address, leaving
			// both values at their reset state.
			if (mac != null)
			{
				StringBuilder sb = new StringBuilder();
				// The readable form joins the hex bytes with ":" and has no trailing separator.
				for (int i = 0, n = mac.length; i < n; ++i)
				{
					sb.append(MathTools.byteToHex(mac[i]));
					if (i < n - 1)
						sb.append(":");
					addressID |= (mac[i] & 0xffL) << (8 * (n - 1 - i));
				}

				if (mac.length < 8)
					addressID <<= 8 * (8 - mac.length);
				address = sb.toString();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns the address portion of the mac address in human readable form
	 * so that it can be displayed.
	 * 
	 * @return the address (mac address) as a string
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * Returns the address portion of the mac address in a long integer format.
	 *
	 * @return a long integer encapsulation of the mac address.
	 */
	public long getAddressID()
	{
		return addressID;
	}

	/**
	 * Returns the name of the network.
	 *
	 * @return the name of the network as a string.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the display name of the interface.
	 *
	 * @see java.net.NetworkInterface#getDisplayName()
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Returns the display name of the interface.
	 *
	 * @return the display name of the net address.
	 */
	@Override
	public String toString()
	{
		return displayName;
	}
}
