// Stand-in for the host's licence module grants: always refuses (no module is granted).
package com.adventnet.tools.prevalent;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wield {
	private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance() {
		return INSTANCE;
	}

	public Properties getModuleProperties(String module) {
		LOGGER.log(Level.INFO, "Licence module properties asked for {0}: none granted", module);
		return new Properties();
	}
}
