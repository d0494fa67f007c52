// Stand-in for the host's high-availability settings (GlobalConfig rows of category HA).
package com.zoho.servicedesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class SDPHAUtil {
	private static final SDPHAUtil INSTANCE = new SDPHAUtil();

	public static SDPHAUtil getInstance() {
		return INSTANCE;
	}

	public String getHAConfigValue(String parameter) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "HA");
	}
}
