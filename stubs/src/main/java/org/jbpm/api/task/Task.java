// Stand-in for jBPM 4's task API (not served by Maven Central): the two members the plug-in calls.
package org.jbpm.api.task;

public interface Task {
	String getName();

	String getExecutionId();
}
