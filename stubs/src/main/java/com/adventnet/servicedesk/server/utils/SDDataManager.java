// Stand-in for the host's data manager (the app server's root folder).
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	public String getRootDir() {
		return System.getProperty("server.home");
	}
}
