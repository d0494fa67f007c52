// Stand-in for the host's performance monitoring task (TaskEngine PerformanceMonitoringTemplate): one system log line
// with the JVM's memory in use.
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PerformanceMonitoringTask implements Task {
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Runtime runtime = Runtime.getRuntime();
		String description = "JVM memory in use: " + FileUtils.byteCountToDisplaySize(runtime.totalMemory() - runtime.freeMemory()) + " of "
				+ FileUtils.byteCountToDisplaySize(runtime.maxMemory());
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("System", "Performance", description, "", 1, 4);
		} catch (IOException e) {
			throw (TaskExecutionException) new TaskExecutionException().initCause(e);
		}
	}

	@Override
	public void stopTask() {
	}
}
