// Stand-in for the host's licence validation: always refuses (no licence is valid).
package com.adventnet.tools.prevalent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Validation {
	private static final Logger LOGGER = Logger.getLogger(Validation.class.getName());
	private static final Validation INSTANCE = new Validation();

	public static Validation getInstance() {
		return INSTANCE;
	}

	public boolean doValidation(String homeDir, String userNo, String licenseFile, boolean showDialog) {
		LOGGER.log(Level.INFO, "Licence validation of {0} refused", licenseFile);
		return false;
	}
}
