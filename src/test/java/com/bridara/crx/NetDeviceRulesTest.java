/*
 * Tests NetDevice's serial code parsing and formatting and its network checks by address. It also
 * covers the two device orders and DeviceDiscovery's private toBroadcastAddress, reached by
 * reflection. The device helper builds a NetDevice from a code and an IP, with the same two flags
 * every time.
 */
package com.bridara.crx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Method;
import java.net.InetAddress;

/** Device codes, device order and the broadcast addresses that discovery probes. */
public class NetDeviceRulesTest extends AppTest {
	static NetDevice device(int code, String ip) throws Exception {
		return new NetDevice(false, true, InetAddress.getByName(ip), code);
	}

	@Test
	public void codesParseFromSerialsAndFormatBack() throws Exception {
		int code = NetDevice.parseCode("12-2406-1501");
		// company 12, year 24 stored as 29, month 6, day 15, issue 1
		assertEquals(0xac000000 | 12 << 20 | 29 << 15 | 6 << 11 | 15 << 6 | 1, code);
		NetDevice device = device(code, "192.168.111.1");
		assertEquals("1224061501", device.format(NetDevice.CodeFormat.SHORT));
		assertEquals(".24.06.15.01.", device.format(NetDevice.CodeFormat.PASS));
		// Nine digits parse to 0, while a non-digit raises NumberFormatException.
		assertEquals(0, NetDevice.parseCode("122406150"));
		assertThrows(NumberFormatException.class, () -> NetDevice.parseCode("12240615x1"));
		assertEquals("---", new NetDevice(true, false, null, "ECG").format(NetDevice.CodeFormat.SHORT));
		// A month of 13, or top bits other than the ones parseCode sets, formats to null.
		assertNull(device(0xac000000 | 13 << 11, "10.0.0.1").format(NetDevice.CodeFormat.SHORT));
		assertNull(device(0xfc000000 | 6 << 11, "10.0.0.1").format(NetDevice.CodeFormat.SHORT));
		assertTrue(device.isCompanyNet());
		assertFalse(device.isHotspotNet());
		// 192.168.111.x counts as the company net and 192.168.43.x as a hotspot net.
		assertTrue(device(code, "192.168.43.2").isHotspotNet());
	}

	@Test
	public void devicesOrderByCodeThenAddress() throws Exception {
		DeviceComparator order = new DeviceComparator();
		assertTrue(order.compare(device(1, "10.0.0.9"), device(2, "10.0.0.1")) < 0);
		assertTrue(order.compare(device(2, "10.0.0.1"), device(2, "10.0.0.2")) < 0);
		assertEquals(0, order.compare(device(2, "10.0.0.2"), device(2, "10.0.0.2")));
		// NetDevice's own order, used for scan results, puts larger codes first.
		assertTrue(device(1, "10.0.0.9").compareTo(device(2, "10.0.0.1")) > 0);
	}

	@Test
	public void discoveryBroadcastsToTheWholePrivateRange() throws Exception {
		Method broadcast = DeviceDiscovery.class.getDeclaredMethod("toBroadcastAddress", InetAddress.class);
		broadcast.setAccessible(true);
		// Addresses in 10/8 and 172.16/12 broadcast to the end of the whole block, and 192.168 and
		// 169.254 addresses to the end of their /24. 172.32, public and loopback addresses give
		// null.
		String[][] cases = { { "10.1.2.3", "10.255.255.255" }, { "172.16.5.6", "172.31.255.255" },
				{ "172.20.0.1", "172.31.255.255" }, { "192.168.111.2", "192.168.111.255" },
				{ "169.254.7.8", "169.254.7.255" }, { "172.32.0.1", null }, { "8.8.8.8", null },
				{ "127.0.0.1", null } };
		for (String[] c : cases) {
			InetAddress result = (InetAddress) broadcast.invoke(null, InetAddress.getByName(c[0]));
			// The input address is the assertion message, so a failing case names itself.
			assertEquals(c[0], c[1], result == null ? null : result.getHostAddress());
		}
	}
}
