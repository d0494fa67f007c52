// Stand-in for the host's JDBC helpers.
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtilities {
	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());

	/** Closes a Connection, Statement or ResultSet, ignoring null and logging a failure. */
	public static void closeQuietly(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Close failed", e);
		}
	}
}
