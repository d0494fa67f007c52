// Stand-in for the host's port checker (is a local port free to bind?).
package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PortCheckerUtil {
	private static final Logger LOGGER = Logger.getLogger(PortCheckerUtil.class.getName());
	private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

	public static PortCheckerUtil getInstance() {
		return INSTANCE;
	}

	public boolean checkPortAvailability(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			LOGGER.log(Level.INFO, "Port {0} is available", port);
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "Port {0} is not available: {1}", new Object[] { port, e.getMessage() });
			return false;
		}
	}
}
