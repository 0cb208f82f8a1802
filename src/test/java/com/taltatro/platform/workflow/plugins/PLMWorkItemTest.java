/*
 * Drives PLMWorkItem through the plug-in interface and checks, as text, the database rows each
 * workflow event leaves. setUp empties the tables and seeds two parts, p1 and p2, as the objects
 * of execution P.1 together with its flow instance row. Most tests then call start() and one more
 * event. setUp clears the system property IS_EXIST names, and the two tests that set it to "n"
 * expect no workflow instance row. rows() and update() are the only SQL paths, and
 * expectVCIError() checks the calls that must fail.
 */
package com.taltatro.platform.workflow.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.jbpm.api.task.Task;
import org.junit.Before;
import org.junit.Test;

import com.taltatro.base.server.persistence.dao.HibernateSessionFactory;
import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.workflow.data.FlowInstanceInfo;
import com.taltatro.rmip.workflow.server.customInterface.PLMWorkItemInterface;

import plm.bs.bom.servobject.BOFactoryServerBODelegate;
import plm.oq.objectQuery.server.delegate.QtServiceDelegate;

/**
 * 每个工作流事件经插件接口调用，检查数据库中的工作项、流程实例和输入链接。
 * 流程 P.1 有两个零件 p1、p2，由 admin 发起，第一个任务 T1 的负责人为 zhangsan。
 */
public class PLMWorkItemTest {
	/**
	 * System property name; the tests that set it to "n" expect no PLATFORMBTM_WORKFLOWINSTANCE
	 * row.
	 */
	private static final String IS_EXIST = "workflow.plmworkflowInstance.isExist";
	/**
	 * Column names in the order of each PROPERTY_VALUES row and of the PLATFORMBTM_PART columns
	 * created in setUp, so one row serves both the insert and the _v1 calls.
	 */
	private static final String[] PROPERTY = { "oid", "revisionoid", "nameoid", "btmname" };
	/**
	 * One row per part: oid, revision oid, name oid and type; p1 and p2 are also the objects of
	 * execution P.1.
	 */
	private static final String[][] PROPERTY_VALUES = { { "p1", "p1r", "p1n", "part" }, { "p2", "p2r", "p2n", "part" } };
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test gets its own plug-in
	 * object.
	 */
	private final PLMWorkItemInterface plugin = new PLMWorkItem();

	@Before
	public void setUp() {
		// System properties live for the whole JVM, so clearing here keeps a test that set "n"
		// from changing the tests after it.
		System.clearProperty(IS_EXIST);
		BOFactoryServerBODelegate.setUserName("admin");
		update("create table if not exists PLATFORMBTM_PART (oid varchar primary key, revisionoid varchar, nameoid varchar, btmname varchar)");
		// Rows from earlier tests are removed, so every count and row list below sees only this
		// test's data.
		for (String table : new String[] { "PLATFORMBTM_WORKITEM", "PLATFORMBTM_WORKFLOWINSTANCE", "PLATFORMLT_INPUT",
				"PLFLOWINSTANCE", "PLFLOWOBJECT", "PLATFORMBTM_PART" }) {
			update("delete from " + table);
		}
		for (String[] part : PROPERTY_VALUES) {
			update("insert into PLATFORMBTM_PART values (?, ?, ?, ?)", part);
			// Makes each part an object of execution P.1, the execution id that start() and task()
			// use.
			update("insert into PLFLOWOBJECT values (?, 'P.1', 'part')", part[0]);
		}
		// The third and fourth values match info().desc and info().processName.
		update("insert into PLFLOWINSTANCE values ('P.1', 'part', '零件评审', '评审')");
	}

	@Test
	public void saveForStartCreatesWorkItemAndWorkflowInstanceLinkedToEachObject() throws VCIError {
		start("zhangsan");
		// The expected name 评审-提交 joins the process name and the task name with a hyphen; the
		// assigner is admin, the flow's creator.
		assertEquals("评审-提交,提交,admin,zhangsan,Executing,T1,P.1",
				rows("select name, code, assigner, principal, lcstatus, taskoid, executionid from PLATFORMBTM_WORKITEM"));
		assertEquals("评审,admin,Executing,P.1", rows("select name, owner, lcstatus, executionid from PLATFORMBTM_WORKFLOWINSTANCE"));
		// Four links, one from the work item and one from the workflow instance to each part, each
		// with the part's revision oid and the flow description; descending f_btmname puts
		// workitem first.
		assertEquals("workitem,p1,p1r,part,零件评审;workitem,p2,p2r,part,零件评审;workflowinstance,p1,p1r,part,零件评审;workflowinstance,p2,p2r,part,零件评审",
				rows("select f_btmname, t_oid, t_revisionoid, t_btmname, linkdescription from PLATFORMLT_INPUT order by f_btmname desc, t_oid"));
	}

	@Test
	public void saveForStart_v1LinksThePropertyRows() throws VCIError {
		plugin.saveForStart_v1(info(), task("提交"), "zhangsan", "T1", "P.1", new String[] { "p1", "p2" },
				new HashMap<String, Object>(), PROPERTY, PROPERTY_VALUES);
		assertEquals("zhangsan,Executing,T1", rows("select principal, lcstatus, taskoid from PLATFORMBTM_WORKITEM"));
		assertEquals("workflowinstance,p1;workflowinstance,p2;workitem,p1;workitem,p2",
				rows("select f_btmname, t_oid from PLATFORMLT_INPUT order by f_btmname, t_oid"));
	}

	@Test
	public void withoutTheWorkflowInstanceSettingNoInstanceIsMadeAndEndProcessStillDeletes() throws VCIError {
		System.setProperty(IS_EXIST, "n");
		start("zhangsan");
		assertEquals("", rows("select oid from PLATFORMBTM_WORKFLOWINSTANCE"));
		// Only the work item's two links remain, one per part.
		assertEquals("2", rows("select count(*) from PLATFORMLT_INPUT"));
		// Work items are expected to be deleted even with no workflow instance to mark.
		plugin.endProcess("P.1");
		assertEquals("", rows("select oid from PLATFORMBTM_WORKITEM"));
	}

	@Test
	public void handingOverChangesAllOrOneUsersExecutingItems() throws VCIError {
		start("zhangsan");
		start("lisi");
		// Only zhangsan's T1 item moves to wangwu; lisi's stays.
		plugin.updateExecutingWorkItemPrincipalToNewUserName("T1", "zhangsan", "wangwu");
		assertEquals("lisi;wangwu", rows("select principal from PLATFORMBTM_WORKITEM order by principal"));
		// Every T1 item gets the new principal, so the second query needs no order by.
		plugin.updateWorkItemPrincipal("T1", "zhaoliu");
		assertEquals("zhaoliu;zhaoliu", rows("select principal from PLATFORMBTM_WORKITEM"));
	}

	@Test
	public void updataWorkItemCompletesTheUsersItemDeletesTheOthersAndReturnsItsObjects() throws VCIError {
		start("zhangsan");
		start("lisi");
		String[] oids = plugin.updataWorkItem("T1", "P.1", "zhangsan", "someone", new HashMap<String, String>());
		// The TreeSet sorts the returned oids and drops repeats, so the check depends on neither
		// their order nor their count.
		assertEquals("p1,p2", String.join(",", new TreeSet<String>(List.of(oids))));
		// zhangsan's item is completed, and lisi's item of the same task is gone.
		assertEquals("zhangsan,Completed", rows("select principal, lcstatus from PLATFORMBTM_WORKITEM"));
		// The expected user is admin, the flow's creator, not the owner argument "someone".
		assertEquals("admin", plugin.getUser("zhangsan", "P.1"));
	}

	@Test
	public void completingWithoutAWorkItemFails() throws VCIError {
		start("zhangsan");
		// lisi has no item and T9 is no task, so each call must throw VCIError.
		expectVCIError(() -> plugin.updataWorkItem("T1", "P.1", "lisi", "admin", new HashMap<String, String>()));
		expectVCIError(() -> plugin.getUser("lisi", "P.1"));
		expectVCIError(() -> plugin.updataWorkItem("T9", "P.1", "zhangsan", "admin", new HashMap<String, String>()));
		expectVCIError(() -> plugin.updataWorkitemForComplete("lisi", "T1"));
		expectVCIError(() -> plugin.transmitTaskByPlm("T1", "lisi", new String[] { "wangwu" }));
	}

	@Test
	public void saveForCompleteCreatesTheNextTasksItemAssignedByTheProcessOwner() throws VCIError {
		start("zhangsan");
		// The expected assigner is admin, the workflow instance's owner, not the owner argument
		// "wrong".
		plugin.saveForComplete("lisi", new String[] { "p1", "p2" }, task("审核"), "", "零件评审", "评审", "T2", "wrong");
		assertEquals("评审-审核,admin,lisi,Executing,2",
				rows("select name, assigner, principal, lcstatus, worktype from PLATFORMBTM_WORKITEM where taskoid = 'T2'"));
		assertEquals("p1,零件评审;p2,零件评审", rows("select t_oid, linkdescription from PLATFORMLT_INPUT i join PLATFORMBTM_WORKITEM w"
				+ " on i.f_oid = w.oid where w.taskoid = 'T2' order by t_oid"));
	}

	@Test
	public void withoutAWorkflowInstanceTheNextItemIsAssignedByTheOwnerArgument() throws VCIError {
		System.setProperty(IS_EXIST, "n");
		start("zhangsan");
		plugin.saveForComplete_v1("lisi", new String[] { "p1", "p2" }, task("审核"), "part", "零件评审", "评审", "T2", "wangwu",
				PROPERTY, PROPERTY_VALUES);
		// With no workflow instance, the expected assigner is the owner argument wangwu.
		assertEquals("wangwu,lisi,Executing", rows("select assigner, principal, lcstatus from PLATFORMBTM_WORKITEM where taskoid = 'T2'"));
		// The t_nameoid values p1n and p2n come from the property rows passed in.
		assertEquals("p1,p1n;p2,p2n", rows("select t_oid, t_nameoid from PLATFORMLT_INPUT i join PLATFORMBTM_WORKITEM w"
				+ " on i.f_oid = w.oid where w.taskoid = 'T2' order by t_oid"));
	}

	@Test
	public void saveForCompleteAndSaveOpinionDescribesOnlyTheSelectedObjects() throws VCIError {
		// No flow is started first. The outcome and note go only on links to oids in the selected
		// set: p1 gets "Reject:no drawing", and p2 gets an empty description.
		plugin.saveForCompleteAndSaveOpinion_v1("lisi", new String[] { "p1", "p2" }, task("审核"), "part", "零件评审", "评审",
				"T2", "admin", PROPERTY, PROPERTY_VALUES, "Reject", "no drawing", new HashSet<String>(List.of("p1")));
		// With an empty note, the expected description is just "Accept", with no colon.
		plugin.saveForCompleteAndSaveOpinion_v1("wangwu", new String[] { "p1" }, task("审核"), "part", "零件评审", "评审",
				"T3", "admin", PROPERTY, new String[][] { PROPERTY_VALUES[0] }, "Accept", "", new HashSet<String>(List.of("p1")));
		assertEquals("T2,p1,Reject:no drawing;T2,p2,;T3,p1,Accept", rows("select taskoid, t_oid, linkdescription from PLATFORMLT_INPUT i"
				+ " join PLATFORMBTM_WORKITEM w on i.f_oid = w.oid order by taskoid, t_oid"));
	}

	@Test
	public void updataForAssignReassignsTheUsersItem() throws VCIError {
		start("zhangsan");
		// With j = 1, the expected principal is wangwu, the array's entry at index 1, not lisi.
		plugin.updataForAssign("zhangsan", new String[] { "lisi", "wangwu" }, "T1", 1);
		assertEquals("wangwu,Executing", rows("select principal, lcstatus from PLATFORMBTM_WORKITEM"));
	}

	@Test
	public void updataWorkitemForCompleteAddsACompletedCopyLinkedToTheFlowsObjects() throws VCIError {
		start("zhangsan");
		plugin.updataWorkitemForComplete("zhangsan", "T1");
		// The Executing item remains, and a Completed copy with the same code, assigner and
		// principal is added.
		assertEquals("Completed,提交,admin,zhangsan;Executing,提交,admin,zhangsan",
				rows("select lcstatus, code, assigner, principal from PLATFORMBTM_WORKITEM order by lcstatus"));
		assertEquals("p1,零件评审;p2,零件评审", rows("select t_oid, linkdescription from PLATFORMLT_INPUT i join PLATFORMBTM_WORKITEM w"
				+ " on i.f_oid = w.oid where w.lcstatus = 'Completed' order by t_oid"));
	}

	@Test
	public void transmitTaskByPlmGivesTheItemToTheFirstUserAndCopiesToTheOthers() throws VCIError {
		start("zhangsan");
		// lisi and wangwu each get an Executing T1 item, and zhangsan's completed item keeps links
		// to p1 and p2.
		plugin.transmitTaskByPlm("T1", "zhangsan", new String[] { "lisi", "wangwu" });
		assertEquals("lisi,Executing,T1;wangwu,Executing,T1;zhangsan,Completed,T1",
				rows("select principal, lcstatus, taskoid from PLATFORMBTM_WORKITEM order by principal"));
		assertEquals("p1;p2", rows("select t_oid from PLATFORMLT_INPUT i join PLATFORMBTM_WORKITEM w"
				+ " on i.f_oid = w.oid where w.lcstatus = 'Completed' order by t_oid"));
	}

	@Test
	public void deleteForkTaskDeletesTheItemsOfTheExecutionAndItsForks() throws VCIError {
		// Empty object arrays give items with no links; only the executionid argument differs,
		// since task() always reports P.1.
		plugin.saveForStart(info(), task("提交"), "zhangsan", "T1", "P.1.fork", new String[0], new HashMap<String, Object>());
		plugin.saveForStart(info(), task("提交"), "lisi", "T2", "P.2", new String[0], new HashMap<String, Object>());
		// The P.1.fork item is expected to go and the P.2 item to stay.
		plugin.deleteForkTask("P.1");
		assertEquals("lisi", rows("select principal from PLATFORMBTM_WORKITEM"));
	}

	@Test
	public void endProcessDeletesWorkItemsAndObsoletesTheWorkflowInstance() throws VCIError {
		start("zhangsan");
		plugin.endProcess("P.1");
		assertEquals("", rows("select oid from PLATFORMBTM_WORKITEM"));
		assertEquals("Obsoleted", rows("select lcstatus from PLATFORMBTM_WORKFLOWINSTANCE"));
	}

	/**
	 * Like Runnable, but run may throw the checked VCIError, so the lambdas can call the plug-in
	 * directly.
	 */
	private interface Call {
		void run() throws VCIError;
	}

	/**
	 * A VCIError counts as success; fail() throws AssertionError, which the catch does not take,
	 * so a call that returns normally fails the test.
	 */
	private static void expectVCIError(Call call) {
		try {
			call.run();
			fail("VCIError expected");
		} catch (VCIError expected) {
		}
	}

	/**
	 * Every start uses task T1, execution P.1 and both parts, so two calls give two T1 items for
	 * different users.
	 */
	private void start(String userName) throws VCIError {
		plugin.saveForStart(info(), task("提交"), userName, "T1", "P.1", new String[] { "p1", "p2" }, new HashMap<String, Object>());
	}

	/**
	 * processName prefixes the work item names, desc becomes the link description, and creator
	 * becomes the expected assigner and owner.
	 */
	private static FlowInstanceInfo info() {
		FlowInstanceInfo info = new FlowInstanceInfo();
		info.processName = "评审";
		info.desc = "零件评审";
		info.creator = "admin";
		info.tableName = "part";
		return info;
	}

	/**
	 * The execution id is always P.1, whatever the task name.
	 */
	private static Task task(String name) {
		return new Task() {
			public String getName() {
				return name;
			}

			public String getExecutionId() {
				return "P.1";
			}
		};
	}

	/** 查询结果：列以逗号、行以分号分隔 */
	private static String rows(String sql) throws VCIError {
		StringBuilder result = new StringBuilder();
		// Example: rows {p1, 零件评审} and {p2, 零件评审} give "p1,零件评审;p2,零件评审", and no rows give "",
		// which the tests use for an empty table.
		for (String[] row : QtServiceDelegate.getInstance().queryBySqlWithoutKey(sql)) {
			result.append(result.length() == 0 ? "" : ";").append(String.join(",", row));
		}
		return result.toString();
	}

	/**
	 * Values bind to the placeholders in order, as strings; with none, the statement runs as
	 * written.
	 */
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
}
