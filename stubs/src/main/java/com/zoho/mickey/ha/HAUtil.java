// Stand-in for the host framework's high-availability check (GlobalConfig HA/HAMODE).
package com.zoho.mickey.ha;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class HAUtil {
	public static boolean isHAEnabled() throws Exception {
		return "Enabled".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HAMODE", "HA"));
	}
}
