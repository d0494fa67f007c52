// Stand-in for the host's authentication service.
package com.adventnet.authentication.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticationService implements Service {
	private static final Logger LOGGER = Logger.getLogger(AuthenticationService.class.getName());

	public void create(DataObject serviceDO) throws Exception {
	}

	public void start() throws Exception {
		LOGGER.log(Level.INFO, "AuthenticationService started");
	}

	public void stop() throws Exception {
		LOGGER.log(Level.INFO, "AuthenticationService stopped");
	}

	public void destroy() throws Exception {
	}
}
