// Stand-in for the host's licence settings (installer mode flag); the licence is always refused.
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LUtil {
	private static final Logger LOGGER = Logger.getLogger(LUtil.class.getName());

	public static void setISMP(boolean ismp) {
		LOGGER.log(Level.INFO, "Licence ISMP mode set to {0}", ismp);
	}
}
