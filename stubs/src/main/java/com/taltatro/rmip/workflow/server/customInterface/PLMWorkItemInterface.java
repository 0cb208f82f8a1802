// Stand-in for the workflow server's plug-in interface: the server calls each workflow event through it.
package com.taltatro.rmip.workflow.server.customInterface;

import java.util.Map;
import java.util.Set;

import org.jbpm.api.task.Task;

import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.workflow.data.FlowInstanceInfo;

public interface PLMWorkItemInterface {
	void saveForStart(FlowInstanceInfo flowInstanceInfo, Task task, String userName, String taskId, String executionid,
			String[] objIds, Map<String, Object> variables) throws VCIError;

	void saveForStart_v1(FlowInstanceInfo flowInstanceInfo, Task task, String userName, String taskId,
			String executionid, String[] objId, Map<String, Object> variables, String[] objectProperty,
			String[][] objectPropertyValues) throws VCIError;

	void updateWorkItemPrincipal(String taskId, String curUserName) throws VCIError;

	void updateExecutingWorkItemPrincipalToNewUserName(String taskId, String fromUserName, String newUserName)
			throws VCIError;

	String[] updataWorkItem(String taskId, String executId, String curUserName, String owner,
			Map<String, String> linkDataMap) throws VCIError;

	String getUser(String curUserName, String executId) throws VCIError;

	void deleteForkTask(String excutionid) throws VCIError;

	void saveForComplete(String userName, String[] ObjectOids, Task task, String btmType, String btmDesc,
			String processName, String nextTaskId, String owner) throws VCIError;

	void saveForComplete_v1(String userName, String[] ObjectOids, Task task, String btmType, String btmDesc,
			String processName, String nextTaskId, String owner, String[] objectProperty,
			String[][] objectPropertyValues) throws VCIError;

	void saveForCompleteAndSaveOpinion_v1(String userName, String[] objectOids, Task task, String btmType,
			String btmDesc, String processName, String nextTaskId, String owner, String[] objectProperty,
			String[][] allObjectPropertyValues, String outcome, String approvalNote, Set<String> selecedOidSet)
			throws VCIError;

	void endProcess(String processInstanceId) throws VCIError;

	void updataForAssign(String fromUser, String[] userName, String taskId, int j) throws VCIError;

	void updataWorkitemForComplete(String fromUser, String taskId) throws VCIError;

	void transmitTaskByPlm(String taskid, String fromUser, String[] userName) throws VCIError;
}
