// Stand-in for the host's disk space and log size notification task (TaskEngine DiskSpaceLogFileSizeNotificationTemplate):
// one system log line with the free disk space of server.home and the size of its logs folder.
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DiskSpaceLogFileSizeNotificationTask implements Task {
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		File home = new File(System.getProperty("server.home"));
		String description = "Free disk space of " + home + ": " + FileUtils.byteCountToDisplaySize(home.getUsableSpace()) + "; logs folder: "
				+ FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(home, "logs")));
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("System", "Disk space", description, "", 1, 4);
		} catch (IOException e) {
			throw (TaskExecutionException) new TaskExecutionException().initCause(e);
		}
	}

	@Override
	public void stopTask() {
	}
}
