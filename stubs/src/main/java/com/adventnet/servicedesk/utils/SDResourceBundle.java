// Stand-in for the host's per-user message bundle, here the module's LoadbalancerMessages bundle.
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDResourceBundle {
	private static final Logger LOGGER = Logger.getLogger(SDResourceBundle.class.getName());
	private final ResourceBundle bundle = ResourceBundle.getBundle("LoadbalancerMessages");

	public SDResourceBundle(Long userId) {
		LOGGER.log(Level.INFO, "Message bundle for user {0}", userId);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, Object[] args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
