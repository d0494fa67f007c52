// Stand-in for the host's task engine (runs a Task class once, after a delay).
package com.adventnet.taskengine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final Scheduler INSTANCE = new Scheduler();

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	/** Runs executeTask(null) of a new taskClassName after delayMillis; the host's further options are not used here. */
	public void forceExecuteTask(String taskClassName, long delayMillis, Object option1, Object option2, Integer option3, Object option4, Object option5) throws Exception {
		LOGGER.log(Level.INFO, "Force execute task {0} in {1} ms", new Object[] { taskClassName, delayMillis });
		Task task = (Task) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(delayMillis);
				task.executeTask(null);
				LOGGER.log(Level.INFO, "Task {0} executed", taskClassName);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Task " + taskClassName + " failed", e);
			}
		}, "Task-" + taskClassName);
		thread.setDaemon(true);
		thread.start();
	}
}
