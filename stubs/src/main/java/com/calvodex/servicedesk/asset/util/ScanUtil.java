// Stand-in for the host's network-scan utilities (IPv4 address check).
package com.calvodex.servicedesk.asset.util;

import java.util.regex.Pattern;

public class ScanUtil {
	private static final ScanUtil INSTANCE = new ScanUtil();
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	public static ScanUtil getInstance() {
		return INSTANCE;
	}

	/** True for a dotted IPv4 address such as 127.0.0.1. */
	public boolean isValidIp(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}
}
