// Stand-in for the host's general utilities (attachment settings, system log, current user, product name).
package com.adventnet.servicedesk.utils;

import com.calvodex.mdh.MDHLicense;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public String getAttachmentPath() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("ATTACHMENT_PATH", "FileAttachment");
	}

	/** The file attachment size limit in MB. */
	public String getFileAttachmentSize() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("ATTACHMENT_SIZE", "FileAttachment");
	}

	/** Appends one line to ${server.home}/logs/system_log.txt, the host's system log. */
	public synchronized void populateSystemLog(String userName, String module, String description, String remarks, int severity, int category) throws IOException {
		LOGGER.log(Level.INFO, "System log: {0} | {1} | {2} | {3} | severity {4} | category {5}", new Object[] { userName, module, description, remarks, severity, category });
		File log = new File(System.getProperty("server.home"), "logs" + File.separator + "system_log.txt");
		log.getParentFile().mkdirs();
		String line = String.join("\t", new Date().toString(), userName, module, description, remarks, String.valueOf(severity), String.valueOf(category)) + System.lineSeparator();
		Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The logged-in user's id; the stand-in has no user session, so none. */
	public Long getUserId() {
		LOGGER.log(Level.INFO, "Current user asked: no user session");
		return null;
	}

	public String getProductName() {
		return MDHLicense.getInstance().getProductName();
	}
}
