// Stand-in for the host's task-engine failure.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
}
