// Stand-in for the host's licence details (product name; licence properties, which the refused licence leaves empty).
package com.calvodex.mdh;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHLicense {
	private static final Logger LOGGER = Logger.getLogger(MDHLicense.class.getName());
	private static final MDHLicense INSTANCE = new MDHLicense();

	public static MDHLicense getInstance() {
		return INSTANCE;
	}

	/** The help-desk build's product name. */
	public String getProductName() {
		return "CalvoDex ServiceDesk";
	}

	public void initLicenseProps() {
		LOGGER.log(Level.INFO, "Licence properties reloaded: no valid licence");
	}
}
