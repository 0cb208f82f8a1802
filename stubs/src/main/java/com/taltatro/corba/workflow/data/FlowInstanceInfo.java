// Stand-in for the workflow server's description of a process instance that is being started.
package com.taltatro.corba.workflow.data;

public class FlowInstanceInfo {
	public String processName;
	public String desc;
	public String creator;
	/** 流程数据的业务类型 */
	public String tableName;
}
