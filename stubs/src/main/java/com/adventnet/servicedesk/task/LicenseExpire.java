// Stand-in for the host's shutdown on licence expiry (stops the app server; the start's shutdown hook stops services and Tomcat).
package com.adventnet.servicedesk.task;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpire {
	private static final Logger LOGGER = Logger.getLogger(LicenseExpire.class.getName());
	private static final LicenseExpire INSTANCE = new LicenseExpire();

	public static LicenseExpire getInstance() {
		return INSTANCE;
	}

	public void invokeShutDown() {
		LOGGER.log(Level.INFO, "Shutting down the app server");
		new Thread(() -> System.exit(0), "LicenseExpire-shutdown").start();
	}
}
