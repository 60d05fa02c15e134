/*
 * Holds a network device's address, whether it came from scanning or discovery, and an integer
 * code packed from a ten-digit chip code. parseCode packs two-digit fields into bit ranges, and
 * format unpacks the same ranges back into text, so the two must agree on shifts and widths.
 * compareTo orders devices by code, and the address helpers test the first three octets.
 */
package com.bridara.crx;

import android.annotation.SuppressLint;

import java.net.InetAddress;

/**
 * Network device found by scanning or discovery, identified by its device code.
 *
 */
public class NetDevice implements Comparable
{
	InetAddress address = null;
	boolean scanned = false;
	boolean discovered = false;
	/**
	 * Stays 0 when the chip code does not have ten digits after dashes are removed.
	 */
	int code = 0;
	
	enum CodeFormat { SHORT, PASS }

	NetDevice(boolean scanned, boolean discovered, InetAddress address, String chipCode) {
		this.scanned = scanned;
		this.discovered = discovered;
		this.address = address;
		setCode(chipCode);
	}
	
	NetDevice(boolean scanned, boolean discovered, InetAddress address, int code) {
		this.scanned = scanned;
		this.discovered = discovered;
		this.address = address;
		this.code = code;
	}
	
	public int compareCode(final NetDevice o) {
		// The other code minus this one puts larger codes first, the reverse of DeviceComparator's
		// order.
		return o.code - code;
	}
	
	static int parseCode(String chipCode) {
		int key = 0;
		// Dashes are removed first, so "12-34-05-06-07" becomes "1234050607". Any other length
		// leaves the key at 0, and non-digits make Integer.parseInt throw NumberFormatException.
		final String c = chipCode.replace("-", "");
		
		if (c.length() == 10) {
			final int	company = Integer.parseInt(c.substring(0, 2)); 		// 6 bit
			int			year = Integer.parseInt(c.substring(2, 4)); 		// 5 bit
			final int	month = Integer.parseInt(c.substring(4, 6)); 		// 4 bit
			final int	day = Integer.parseInt(c.substring(6, 8)); 			// 5 bit
			final int	issue = Integer.parseInt(c.substring(8, 10)); 		// 6 bit
			
			// For year 24 this gives 24 + 100 - 95 = 29, which fits the 5-bit field; format
			// reverses it with +95 and then -100.
			if (year < 100) {
				year += 100;
			}
			year -= 95;
			// Fields are OR-ed into fixed bit positions above a constant high-bit pattern: issue
			// in bits 0-5, day 6-10, month 11-14, year 15-19, company 20-25.
			key = 0xac000000 | company << 20 | year << 15 | month << 11 | day << 6 | issue;
		}
		return key;
	}
	
	private void setCode(String chipCode) {
		code = parseCode(chipCode);
	}
	
	@SuppressLint("DefaultLocale")
	String format(CodeFormat form) {
		String r = null;
		// These shifts and masks mirror parseCode; version and pInf read the top bits that
		// parseCode fills from its constant.
		final int issue = (code >> 0)		& 0x3f; // 6 bit
		final int day = (code >> 6)			& 0x1f; // 5 bit
		final int month = (code >> 11)		& 0x0f; // 4 bit
		final int year	= (code >> 15)		& 0x1f; // 5 bit
		final int company = (code >> 20)	& 0x3f; // 6 bit

		final int version = (code >> 26)	& 0x07; // 3 bit

		final int pInf = (code >> 29)		& 0x07; // 3 bit
			
		// The result is null for a month above 12, for a code whose version and pInf are both all
		// ones, or for a form with no case.
		if (month <= 12) {
			if (pInf != 7 || version != 7) {
				int y = year + 95;
				if (y >= 100) {
					y -= 100;
				}

				// A code with no bits set above its low four, such as the unparsed 0, prints as
				// "---".
				if ((code & (~0xf)) == 0) {
					r = new String("---");
				} else {
					switch (form) {
				    	case SHORT:
				    		// SHORT rebuilds the ten digits without dashes, while PASS leaves out
				    		// the company and wraps the rest in dots, for example ".24.05.06.07.".
				    		r = String.format("%02d%02d%02d%02d%02d", company, y, month, day, issue);
				    		break;
				    	case PASS:
				    		r = String.format(".%02d.%02d.%02d.%02d.", y, month, day, issue);
				    		break;
						default:
							break;
					}
				}
			}
		}
		
		return r;
	}
	
	/**
	 * @return True if the device address is in the 192.168.111.x range
	 */
	boolean isCompanyNet() {
		// The casts compare signed byte values, because 192 and 168 become negative once stored in
		// a byte.
		final byte[] adr = address.getAddress();
		return adr[0] == (byte) 192 && adr[1] == (byte) 168 && adr[2] == (byte) 111;
	}
	
	/**
	 * @return True if the device address is in the 192.168.43.x range
	 */
	boolean isHotspotNet() {
		final byte[] adr = address.getAddress();
		return adr[0] == (byte) 192 && adr[1] == (byte) 168 && adr[2] == (byte) 43;
	}

	@Override
	public int compareTo(Object other) {
		return compareCode((NetDevice) other);
	}

	@Override
	public String toString() {
		// Prints the raw integer code rather than the formatted chip code.
		return Integer.toString(code) + " " + 
				((address != null) ? (address.toString() + " ") : "") +
				(scanned ? "scan " : "") + (discovered ? "disc " : "");
	}
}
