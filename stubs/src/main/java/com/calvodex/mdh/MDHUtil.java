// Stand-in for the host's helpdesk (portal) utilities.
package com.calvodex.mdh;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHUtil {
	private static final Logger LOGGER = Logger.getLogger(MDHUtil.class.getName());
	private static final MDHUtil INSTANCE = new MDHUtil();

	public static MDHUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Both methods only log in this stub; nothing is reloaded.
	 */
	public void reloadHelpdeskCacheForLB() {
		LOGGER.log(Level.INFO, "Reload helpdesk cache");
	}

	public void reinitializeEntities() {
		LOGGER.log(Level.INFO, "Reinitialize entities");
	}
}
