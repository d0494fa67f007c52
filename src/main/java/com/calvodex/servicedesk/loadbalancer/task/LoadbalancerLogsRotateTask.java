/*
 * Scheduled task that rotates the nginx access and error logs under server.home, but only when the
 * load balancer is enabled. Each run makes sure the archive folders exist and deletes archived
 * files older than the clean_up_interval setting, which is given in days. It then moves the live
 * logs into those folders with a timestamp suffix and asks the load balancer to reopen its logs.
 * The reopen result is stored as is_server_started, and a system log entry records success or
 * failure; any exception skips the remaining steps and is logged rather than rethrown.
 */
package com.calvodex.servicedesk.loadbalancer.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadbalancerLogsRotateTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(LoadbalancerLogsRotateTask.class.getName());
	/**
	 * Read once at class load; if server.home is unset, every path below begins with the text
	 * null.
	 */
	private static final String SERVER_HOME = System.getProperty("server.home");

	private static final String LOG_FOLDER = SERVER_HOME + File.separator + "nginx" + File.separator + "logs";
	private static final String ACCESS_LOG_FOLDER = LOG_FOLDER + File.separator + "access_logs";
	private static final String ERROR_LOG_FOLDER = LOG_FOLDER + File.separator + "error_logs";

	private static final String ACCESS_LOG_FILE = LOG_FOLDER + File.separator + "access.log";
	private static final String ERROR_LOG_FILE = LOG_FOLDER + File.separator + "error.log";

	/**
	 * These prefixes are completed by moveLogs with a yyyy-MM-dd_HH-mm-ss timestamp and a .log
	 * suffix.
	 */
	private static final String NEW_ACCESS_LOG_FILE = ACCESS_LOG_FOLDER + File.separator + "access_log_";
	private static final String NEW_ERROR_LOG_FILE = ERROR_LOG_FOLDER + File.separator + "error_log_";
	private static final String CLEAN_UP_INTERVAL = "clean_up_interval";

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		try {

			if (AELoadbalancerUtil.getInstance().isEnabled()) {
				String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

				createDirectory(ACCESS_LOG_FOLDER);
				createDirectory(ERROR_LOG_FOLDER);

				// Cleanup runs before the move, so the files archived in this run are only checked
				// on later runs.
				deleteOlderLogFiles(ACCESS_LOG_FOLDER);
				deleteOlderLogFiles(ERROR_LOG_FOLDER);
				
				moveLogs(timestamp);

				if (LoadbalancerUtil.getInstance().invokeLoadbalancerServerOperation("reopen")) {
					AELoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.TRUE));
				} else {
					AELoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.FALSE));
				}

				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Load balancer", "Loadbalancer logs rotation completed.", "", 2, 4);
			}

		} catch (Exception exp) {
			LOGGER.log(Level.INFO, "Error occurred while rotating loadbalancer's logs ::: MESSAGE: {0}", exp.getMessage());

			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Load balancer", "Loadbalancer logs rotation failed.", "", 1, 4);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception : ", ex);
			}

		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

	private void deleteOlderLogFiles(String filePath) throws Exception {
		Path directory = Paths.get(filePath);
		// The setting is in days, so a value of 7 becomes 7*24*60*60*1000 = 604800000 ms; a
		// missing or non-numeric value makes parseLong throw, so no log is moved.
		Long cleanUpInterval = Long.parseLong(LoadbalancerUtil.getInstance().getLoadbalancerConfigValue(CLEAN_UP_INTERVAL))*24*60*60*1000;
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Age is measured from the file's creation time, and the walk also reaches files
				// in any subfolders.
				Long createdTime = System.currentTimeMillis() - attrs.creationTime().toMillis();
				if (createdTime > cleanUpInterval) {
					Files.delete(file);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private void createDirectory(String path) {
		File directory = new File(path);
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}

	private void moveLogs(String timestamp) throws IOException {
		moveLog(ACCESS_LOG_FILE, NEW_ACCESS_LOG_FILE + timestamp + ".log");
		moveLog(ERROR_LOG_FILE, NEW_ERROR_LOG_FILE + timestamp + ".log");
	}

	private void moveLog(String sourcePath, String destinationPath) throws IOException {
		File sourceFile = new File(sourcePath);
		File destinationFile = new File(destinationPath);

		// An archive with the same name, as when two runs fall in the same second, is deleted
		// first because Files.move without options fails when the target exists.
		if (destinationFile.exists()) {
			destinationFile.delete();
		}

		Files.move(sourceFile.toPath(), destinationFile.toPath());
	}
}
