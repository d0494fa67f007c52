// Stand-in for the host's attachment utilities (copies an attachment folder).
package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.io.FileUtils;

public class AttachmentUtil {
	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	public static AttachmentUtil getInstance() {
		return INSTANCE;
	}

	/** Copies src and everything under it into dest; true on success. */
	public boolean copyAttachmentDirectory(File src, File dest) {
		LOGGER.log(Level.INFO, "Copying attachment directory {0} to {1}", new Object[] { src, dest });
		try {
			FileUtils.copyDirectory(src, dest);
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Copying attachment directory failed", e);
			return false;
		}
	}
}
