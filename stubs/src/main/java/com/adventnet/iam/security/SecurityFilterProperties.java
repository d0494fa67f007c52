// Stand-in for the host's security filter settings.
package com.adventnet.iam.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFilterProperties {
	private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());

	public static void disableRedisInstrumentation() {
		LOGGER.log(Level.INFO, "Redis instrumentation disabled");
	}
}
