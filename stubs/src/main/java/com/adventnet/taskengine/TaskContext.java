// Stand-in for the host's task-engine run context (the module reads nothing from it).
package com.adventnet.taskengine;

public class TaskContext {
}
