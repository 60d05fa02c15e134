package com.bridara.crx;

import java.util.Comparator;

class DeviceComparator implements Comparator
{
	/**
	 * Compare devices in increasing order of device codes, then by host address
	 * @param a First device
	 * @param b Second device
	 * @return < 0 if first is before second, 0 if first and second are equal, > 0 if first is after second
	 */
	public int compareDevices(NetDevice a, NetDevice b)
	{
		if (a.code < b.code) {
			return -1;
		} else if (a.code > b.code) {
			return 1;
		} else {
			return a.address.getHostAddress().compareTo(b.address.getHostAddress());
		}
	}

	@Override
	public int compare(Object a, Object b)
	{
		return compareDevices((NetDevice) a, (NetDevice) b);
	}
}
