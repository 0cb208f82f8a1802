// Plays the workflow server's part once: it makes the data of one process over two parts, signs a user in
// and calls the plug-in at each workflow event, printing the work items after each step.
package com.taltatro.rmip.workflow.server;

import java.sql.PreparedStatement;
import java.util.HashMap;

import org.jbpm.api.task.Task;

import com.taltatro.base.server.persistence.dao.HibernateSessionFactory;
import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.workflow.data.FlowInstanceInfo;
import com.taltatro.platform.workflow.plugins.PLMWorkItem;
import com.taltatro.rmip.workflow.server.customInterface.PLMWorkItemInterface;

import plm.bs.bom.servobject.BOFactoryServerBODelegate;
import plm.oq.objectQuery.server.delegate.QtServiceDelegate;

public class PLMWorkItemExample {
	private static final String EXECUTION_ID = "review.1";

	public static void main(String[] args) throws VCIError {
		// 业务数据：两个零件，以及流程引擎的流程实例和流程对象
		update("create table PLATFORMBTM_PART (oid varchar primary key, revisionoid varchar, nameoid varchar,"
				+ " btmname varchar, id varchar, name varchar, description varchar, lcstatus varchar, creator varchar, owner varchar)");
		update("insert into PLATFORMBTM_PART values (?, ?, ?, 'part', ?, ?, '', 'Released', 'admin', 'admin')",
				"part-1", "part-1-r", "part-1-n", "P-001", "齿轮");
		update("insert into PLATFORMBTM_PART values (?, ?, ?, 'part', ?, ?, '', 'Released', 'admin', 'admin')",
				"part-2", "part-2-r", "part-2-n", "P-002", "轴");
		update("insert into PLFLOWINSTANCE values (?, 'part', ?, ?)", EXECUTION_ID, "零件评审", "review");
		update("insert into PLFLOWOBJECT values ('part-1', ?, 'part')", EXECUTION_ID);
		update("insert into PLFLOWOBJECT values ('part-2', ?, 'part')", EXECUTION_ID);

		BOFactoryServerBODelegate.setUserName("zhangsan");
		PLMWorkItemInterface plugin = new PLMWorkItem();

		FlowInstanceInfo info = new FlowInstanceInfo();
		info.processName = "review";
		info.desc = "零件评审";
		info.creator = "zhangsan";
		info.tableName = "part";
		plugin.saveForStart(info, task("submit"), "zhangsan", "task-1", EXECUTION_ID,
				new String[] { "part-1", "part-2" }, new HashMap<String, Object>());
		print("saveForStart");

		String[] oids = plugin.updataWorkItem("task-1", EXECUTION_ID, "zhangsan", "zhangsan", new HashMap<String, String>());
		System.out.println("updataWorkItem returned " + String.join(", ", oids));
		print("updataWorkItem");

		plugin.saveForComplete("lisi", oids, task("approve"), "part", "零件评审", "review", "task-2", "zhangsan");
		print("saveForComplete");

		plugin.endProcess(EXECUTION_ID);
		print("endProcess");
	}

	private static Task task(String name) {
		return new Task() {
			public String getName() {
				return name;
			}

			public String getExecutionId() {
				return EXECUTION_ID;
			}
		};
	}

	private static void update(String sql, String... values) {
		HibernateSessionFactory.getSession().doWork(connection -> {
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				for (int i = 0; i < values.length; i++) {
					ps.setString(i + 1, values[i]);
				}
				ps.executeUpdate();
			}
		});
	}

	private static void print(String step) throws VCIError {
		QtServiceDelegate query = QtServiceDelegate.getInstance();
		System.out.println("== after " + step + ": work items (name, principal, lcstatus, taskoid)");
		for (String[] row : query.queryBySqlWithoutKey("select name, principal, lcstatus, taskoid from PLATFORMBTM_WORKITEM order by taskoid")) {
			System.out.println("   " + String.join(", ", row));
		}
		for (String[] row : query.queryBySqlWithoutKey("select name, owner, lcstatus from PLATFORMBTM_WORKFLOWINSTANCE")) {
			System.out.println("   workflow instance: " + String.join(", ", row));
		}
	}
}
