// Stand-in for the host's module (entity) definitions reset.
package com.calvodex.servicedesk.v3api.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDModuleUtil {
	private static final Logger LOGGER = Logger.getLogger(SDModuleUtil.class.getName());

	/**
	 * Only logs here; no module definition is reset.
	 */
	public static void resetSDModule(String entityName) {
		LOGGER.log(Level.INFO, "Reset module {0}", entityName);
	}

	public static void resetSDModuleToESM(String entityName) {
		LOGGER.log(Level.INFO, "Reset module {0} to ESM", entityName);
	}
}
