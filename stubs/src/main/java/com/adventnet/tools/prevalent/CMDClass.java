// Stand-in for the host's licence file reader: always refuses (no licensed user).
package com.adventnet.tools.prevalent;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDClass {
	private static final Logger LOGGER = Logger.getLogger(CMDClass.class.getName());

	public Vector<String> getUserList(String licenseFile) {
		LOGGER.log(Level.INFO, "Licence users asked from {0}: none", licenseFile);
		return new Vector<>();
	}
}
