package com.calvodex.servicedesk.loadbalancer;

import java.io.File;

/**
 * Names and paths of the load balancer. The paths are under server.home, which must be set before
 * this class is first used.
 */
public final class LoadbalancerConstants {

	private LoadbalancerConstants() {
	}

	private static final String SERVER_HOME = System.getProperty("server.home");

	/**
	 * Name of the import-results folder, registered with all its sub folders by the watcher.
	 */
	public static final String IMPORT_RESULTS = "ImportResults";

	/**
	 * The LB properties file: what a server knows of itself before the database answers.
	 */
	public static final String LOAD_BALANCER_CONFIG_FILE_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "nginx_config.properties";

	public static final String LOAD_BALANCER_NGINX_CONF_PATH = SERVER_HOME + File.separator + "nginx" + File.separator + "conf" + File.separator + "nginx.conf";

	/**
	 * Folder that keeps a copy of nginx.conf on the primary.
	 */
	public static final String NGINX_CONF_BACKUP_FILE_PATH = SERVER_HOME + File.separator + "nginx" + File.separator + "backup";

	/**
	 * The share of an app server's folder, after the \\machine part of the path.
	 */
	public static final String SECONDARY_FOLDER_DIRECTORY = File.separator + "CalvoDex" + File.separator + "ServiceDesk" + File.separator;
}
