// Stand-in for the host's support-file builder (zips the server's logs into support/).
package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportZipUtil {
	private static final Logger LOGGER = Logger.getLogger(SupportZipUtil.class.getName());

	/** Writes serverDir/support/support_<time>.zip holding serverDir/logs and serverDir/nginx/logs. */
	public static void createSupportFileContents(String serverDir) throws IOException {
		Path home = Paths.get(serverDir);
		File zip = home.resolve("support").resolve("support_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip").toFile();
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Path dir : new Path[] { home.resolve("logs"), home.resolve("nginx").resolve("logs") }) {
				if (!Files.isDirectory(dir)) {
					continue;
				}
				List<Path> files;
				try (Stream<Path> walk = Files.walk(dir)) {
					files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
				}
				for (Path file : files) {
					out.putNextEntry(new ZipEntry(home.relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, out);
					out.closeEntry();
				}
			}
		}
		LOGGER.log(Level.INFO, "Support file created: {0}", zip);
	}
}
