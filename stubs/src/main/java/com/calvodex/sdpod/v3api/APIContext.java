// Stand-in for the host's API request context (the current portal of the thread).
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIContext {
	private static final Logger LOGGER = Logger.getLogger(APIContext.class.getName());

	/** A numeric portal is the helpdesk id of the current thread. */
	public static void storeCurrentPortal(String portal) {
		LOGGER.log(Level.INFO, "Current portal: {0}", portal);
		if (portal != null && portal.matches("\\d+")) {
			MDHThreadLocal.setHelpdeskId(Long.valueOf(portal));
		}
	}
}
