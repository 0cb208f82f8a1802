/*
 * Keeps work item records, business objects of type "workitem", in step with workflow tasks. It
 * creates them when a process starts or a task is completed, joining each to the process's
 * business objects through "input" link objects; it moves them between users on transfer,
 * assignment and forwarding, marks or deletes them when a task is finished, and removes them when
 * a process ends. Creating methods collect new objects and links in two lists and write them in
 * one batchCreateBusinessObjectWithLink call. Lookups go through query templates sent to
 * QtServiceDelegate, SQL strings built with escapeSql, or Hibernate SQL queries with bound
 * parameters. When the property workflow.plmworkflowInstance.isExist is "y", a "workflowinstance"
 * object is also created at start and marked Obsoleted at end, and the owner read from the
 * workflow instance table by execution id becomes the assigner of later work items.
 */
package com.taltatro.platform.workflow.plugins;

import com.taltatro.base.common.resource.CommonProperties;
import com.taltatro.base.common.utility.ObjectUtility;
import com.taltatro.base.server.persistence.dao.HibernateSessionFactory;
import com.taltatro.corba.common.VCIError;
import com.taltatro.corba.workflow.data.FlowInstanceInfo;
import com.taltatro.rmip.workflow.server.customInterface.PLMWorkItemInterface;
import com.taltatro.rmip.workflow.server.template.ProcessTemplateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.jbpm.api.task.Task;

import plm.bs.bom.common.BusinessObject;
import plm.bs.bom.common.LinkObject;
import plm.bs.bom.common.constants.BusinessConstants;
import plm.bs.bom.common.constants.ObjectTool;
import plm.bs.bom.servobject.BOFactoryServerBODelegate;
import plm.bs.bom.servobject.BOFactoryServerDelegate;
import plm.bs.bom.servobject.LOFacotryServerLODelegate;
import plm.oq.objectQuery.common.Condition;
import plm.oq.objectQuery.common.QueryTemplate;
import plm.oq.objectQuery.common.Tool;
import plm.oq.objectQuery.server.delegate.QtServiceDelegate;

/**
 * Has no instance fields; each method fetches the delegate singletons it needs on every call, so
 * nothing carries over between calls except what is stored in the database.
 */
public class PLMWorkItem implements PLMWorkItemInterface {
	/**
	 * The two table names appear only inside raw SQL strings, while WFI_NAME and WI_NAME are the
	 * type names handed to the object factories and query templates; a rename must change both
	 * pairs together.
	 */
	private static final String WI_TABLE_NAME = "PLATFORMBTM_WORKITEM";
	private static final String WFI_TABLE_NAME = "PLATFORMBTM_WORKFLOWINSTANCE";
	private static final String WFI_NAME = "workflowinstance";
	private static final String WI_NAME = "workitem";

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside one quoted SQL literal, for example
		// a'b becomes a''b; a null input returns null, which string concatenation then writes as
		// the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 开启流程时
	 * 保存任务
	 * 
	 */
	public void saveForStart( FlowInstanceInfo flowInstanceInfo,Task task,String userName,String taskId,String executionid,String[] objIds,Map<String, Object> variables) throws VCIError{

		// Creates one work item for the starting user and one "input" link from it to each object
		// in objIds, and, when isWorkFlowInstanceExist(), the workflow instance object linked the
		// same way. All are written in a single batch call. An empty objIds creates them with no links.
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();
		//关联对象集合
		List<LinkObject> cloList = new ArrayList<LinkObject>();
		//业务对象集合
		List<BusinessObject> cboList =new ArrayList<BusinessObject>();
		
		
			//构建工作项对象
			BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
			// The id is set before fromBo is passed as the from side of the links below, so they
			// all point at this new work item.
			fromBo.id=new ObjectUtility().getNewObjectID36();
			// The name joins process and task names with a dash, for example process "Review" and
			// task "Approve" give "Review-Approve".
			fromBo.name=flowInstanceInfo.processName+"-"+task.getName();
			fromBo.description=flowInstanceInfo.desc;
			// Only items in this state are matched by updateWorkItemPrincipal and
			// updateExecutingWorkItemPrincipalToNewUserName; updataWorkItem later moves the
			// current user's item to Completed.
			fromBo.lcStatus="Executing";

			ObjectTool.setBOAttributeValue(fromBo,  "code", task.getName());
			ObjectTool.setBOAttributeValue(fromBo,  "assigner", flowInstanceInfo.creator);
			ObjectTool.setBOAttributeValue(fromBo,  "principal", userName);
			// The value "5" in the next line is the one every work item query in this class
			// filters on; an item saved with another value is not found by them.
			ObjectTool.setBOAttributeValue(fromBo,  "worktype", "2");
			ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
			// taskoid and executionid are the keys later calls use to find this record again: by
			// task for transfers and completion, by execution for getUser, deleteForkTask and
			// endProcess.
			ObjectTool.setBOAttributeValue(fromBo,  "taskoid", taskId);
			ObjectTool.setBOAttributeValue(fromBo,  "executionid", executionid);
		     cboList.add(fromBo);

			//构建审批对象,从有流程数据的枢纽模块中获取业务对象
			BusinessObject[] toBOs = boDelegate.getBatchBusinessObject(objIds, flowInstanceInfo.tableName);

			// One link per business object returned for objIds, all sharing the flow description
			// as linkdescription.
			for(int j = 0; j < toBOs.length; j++)
			{
				BusinessObject toBO = toBOs[j];

				//构建关联质询
				LinkObject clo = loDelegate.initLinkObject("input");
				ObjectTool.setLOAttributeValue(clo,  "linkdescription", flowInstanceInfo.desc);
				ObjectTool.setLOFromBO(clo, fromBo);
				ObjectTool.setLOToBO(clo, toBO);
				//关联质询加入集合
				cloList.add(clo);
			}
			// The property is read afresh on each call, so changing it affects the next process
			// start without a restart of this object.
			if(isWorkFlowInstanceExist())
				cunstructWorkFlowInstanceObj(bofBoDelegate, loDelegate, cboList, cloList, flowInstanceInfo, executionid, toBOs);

		// The work item, the optional workflow instance object and every link are written
		// together, so the links can refer to objects that do not yet exist in storage.
		boDelegate.batchCreateBusinessObjectWithLink(cboList.toArray(new BusinessObject[0]), 
				cloList.toArray(new LinkObject[0]));
				
	}
	
	private boolean isWorkFlowInstanceExist(){
		String isWFInstanceExist = CommonProperties.getStringProperty("workflow.plmworkflowInstance.isExist");
		// The comparison ignores case, so both "y" and "Y" switch the workflow instance object on;
		// any other value leaves it off.
		if(isWFInstanceExist.equalsIgnoreCase("y")){
			return true;//WorkFlowInstance存在
		}
		
		return false; //WorkFlowInstance不存在
		
	}

	/**
	 * Only appends to the caller's lists; nothing is written here, and the caller's batch call
	 * persists the instance object and its links together with the work item.
	 */
	private void cunstructWorkFlowInstanceObj(BOFactoryServerBODelegate bofBoDelegate,LOFacotryServerLODelegate loDelegate,List<BusinessObject> cboList,List<LinkObject> cloList,FlowInstanceInfo flowInstanceInfo,String executionid,BusinessObject[] toBos) throws VCIError{
		System.out.println("=======================PLMWorkItem:创建流程实例对象=========================");
		// 创建流程实例对象
		BusinessObject wfInstanceBo = bofBoDelegate.initBusinessObject(WFI_NAME);
		wfInstanceBo.id=new ObjectUtility().getNewObjectID36();
		// Unlike the work item, the name is the bare process name with no task suffix.
		wfInstanceBo.name=flowInstanceInfo.processName;
		wfInstanceBo.description=flowInstanceInfo.desc;
		wfInstanceBo.lcStatus="Executing";
		// This execution id is what ObsoleteWorkflowInstance later matches when the process ends.
		ObjectTool.setBOAttributeValue(wfInstanceBo, "executionid", executionid);
		cboList.add(wfInstanceBo);
		//添加关联对象
		for(int j = 0; j < toBos.length; j++)
		{

			//构建关联质询
			LinkObject clo = loDelegate.initLinkObject("input");
			ObjectTool.setLOAttributeValue(clo,  "linkdescription", flowInstanceInfo.desc);
			ObjectTool.setLOFromBO(clo, wfInstanceBo);
			ObjectTool.setLOToBO(clo, toBos[j]);
			//关联质询加入集合
			cloList.add(clo);
		}
		
	}
	

	
	/**
	 * 任务转交时，修改任务拥有者
	 * @param taskId
	 * @param curUserName
	 * @throws VCIError 
	 */
	public void updateWorkItemPrincipal(String taskId,String curUserName) throws VCIError{
		 
			// Selects all attributes of work items with the right check turned off, keyed by
			// template id "p".
			QueryTemplate qt = new QueryTemplate();
			List<String>list=new ArrayList<String>();
			list.add("*");
			qt.setBtmType(WI_NAME);
			qt.setClauseList(list);
			qt.setId("p");
			qt.setType("btm");
			qt.setRightFlag(false);
			//参数
			Map<String, String> map = new HashMap<String, String>();
			//=任务类型
			map.put("businesstype", "5");
			map.put("taskoid", taskId);
			map.put("lcstatus", "Executing");
			Condition condition = Tool.getCondition(map);
			qt.setCondition(condition);
			// The template is serialized to XML and sent with its id; the result holds every
			// matching work item.
			BusinessObject[] findBTMObjects = QtServiceDelegate.getInstance().findBTMObjects(qt.getId(), Tool.qtTOXMl(qt).asXML());
			BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
			List<BusinessObject> oldBoUpdatelist= new ArrayList<BusinessObject>();
			// Every match gets the new principal, so if several users each hold an Executing item
			// for the task, all of those items move to curUserName.
			for (BusinessObject businessObject : findBTMObjects) {
				ObjectTool.setBOAttributeValue(businessObject, "principal", curUserName);
				oldBoUpdatelist.add(businessObject);
			}
			
			//更新负责人
			if(oldBoUpdatelist.size()>0){
				boDelegate.batchUpdateBusinessObject(oldBoUpdatelist.toArray(new BusinessObject[0]) );
			}
			
		
		
	}
	
	/**
	 * 更新任务的工作项：当前用户的工作项更新为【已完成】，其他人的工作项删除，并返回当前用户工作项关联的对象oid
	 * @param taskId 原来任务Id
	 * @param executId 执行的ID
	 * @param curUserName 当前用户
	 * @param owner  发起人
	 * @param linkDataMap 连接到的大对象类型
	 * @return 关联对象的oid
	 * @throws VCIError
	 */
	public String[] updataWorkItem(String taskId,String executId,String curUserName,String owner,Map<String,String> linkDataMap) throws VCIError {
		
		//根据用户名称，执行的ID获取本身的工作项对应着哪个大对象
		String queryWorkItemByUserSql = "select creator,oid from "+WI_TABLE_NAME+" where Principal = '"+ escapeSql(curUserName.trim())+"' and BusinessType= '5' and executionid ='"+escapeSql(executId.trim())+"'";
		// Finds the current user's own work item in this execution; trim is applied to both values
		// before quoting, and only the first returned row is read.
		String [][] workItemResult = QtServiceDelegate.getInstance().queryBySqlWithoutKey(queryWorkItemByUserSql);
		
		String workItemOid = "";
		// No row for this user and execution means no work item to complete, so the call fails
		// before any record changes.
		if(workItemResult == null ||workItemResult.length == 0) {
			throw new VCIError("查询任务对象出现了错误",new String[]{});
		}
		else {
			// A first row with fewer than two columns leaves workItemOid empty, and the final link
			// query then looks for f_oid equal to the empty string.
			if(workItemResult[0] != null && workItemResult[0].length > 1) {
				//创建人是第一列
				owner = workItemResult[0][0];
				//工作项的oid为第二列
				workItemOid = workItemResult[0][1];
			}
		}
		
		//查询workItem
		String queryWorkItemByTaskSql = "select principal,oid from "+WI_TABLE_NAME+" where  BusinessType= '5' and TaskOID = '"+escapeSql(taskId.trim())+"'";
		// Reads every work item of the task regardless of status, so earlier Completed items of
		// other users also fall into the delete set.
		String [][] allUserTaskResult = QtServiceDelegate.getInstance().queryBySqlWithoutKey(queryWorkItemByTaskSql);
		if(allUserTaskResult == null ||allUserTaskResult.length == 0) {
			throw new VCIError("查询任务对象出现了错误,taskId",new String[]{});
		}
		else {
			// Sets drop duplicate oids, so each row is updated or deleted at most once.
			Set<String> needUpdateWorkItemOidList = new HashSet<String>();
			Set<String> needDeleteWorkItemOidList = new HashSet<String>();
			String principal = "";
			String oid = "";
			for(int i = 0 ; i < allUserTaskResult.length;i++ ) {
				String[] record = allUserTaskResult[i];
				if(record != null &&  record.length > 1) {
					principal = record[0];
					oid = record[1];
					// Splits by principal ignoring case; for example, with items held by userA,
					// userB and userC and curUserName userA, userA's item becomes Completed and
					// the other two rows are deleted.
					if(curUserName.equalsIgnoreCase(principal))
						needUpdateWorkItemOidList.add(oid);
					else 
						needDeleteWorkItemOidList.add(oid);
				}
			}
			if(!org.springframework.util.CollectionUtils.isEmpty(needUpdateWorkItemOidList)) {
				// The status column name comes from BusinessConstants.SELECT_LCSTATUS in lower
				// case, and the oid is bound as a parameter rather than concatenated.
				String updateSql = "update "+WI_TABLE_NAME +" set "+BusinessConstants.SELECT_LCSTATUS.toLowerCase()+" = 'Completed' where oid = :oid";
				for(String updataOid : needUpdateWorkItemOidList) {
					// These statements run directly on the current Hibernate session, not through
					// the object factory, so they take part in whatever transaction that session
					// holds.
					SQLQuery updateQuery = HibernateSessionFactory.getSession().createSQLQuery(updateSql);
					updateQuery.setParameter("oid", updataOid);
					updateQuery.executeUpdate();
				}
			}
				
			if(!org.springframework.util.CollectionUtils.isEmpty(needDeleteWorkItemOidList)) {
				String deleteSql = "delete from "+WI_TABLE_NAME +" where oid = :oid";
				for(String deleteOid : needDeleteWorkItemOidList) {
					SQLQuery deleteQuery = HibernateSessionFactory.getSession().createSQLQuery(deleteSql);
					deleteQuery.setParameter("oid", deleteOid);
					deleteQuery.executeUpdate();
				}
			}
				
		}
		// Runs after the updates: the current user's item was only marked Completed, not deleted,
		// so its input links can still be read here by its oid.
		String queryInputToOidSql = "select t_oid from platformlt_input where f_oid = '"+escapeSql(workItemOid)+"'";
		String[][] inputResult = QtServiceDelegate.getInstance().queryBySqlWithoutKey(queryInputToOidSql);
		// No links gives an empty array, not null.
		if(inputResult == null || inputResult.length == 0) {
			return new String[] {};
		}
		else {
			// The result has one slot per row; a row without a column yields "" in its slot so
			// positions stay aligned with the rows.
			String[] ObjectOids = new String[inputResult.length];
			for(int i = 0; i < inputResult.length;i++) {
				if(inputResult[i] != null && inputResult[i].length > 0) {
					ObjectOids[i]=inputResult[i][0];
				}
				else
					ObjectOids[i]="";
			}
			return ObjectOids;
		}
	}
	
	public String getUser(String curUserName,String executId)throws VCIError {
		//根据用户名称，执行的ID获取本身工作项的创建人
		String queryWorkItemByUserSql = "select creator from "+WI_TABLE_NAME+" where Principal = '"+ escapeSql(curUserName.trim())+"' and BusinessType= '5' and executionid ='"+escapeSql(executId.trim())+"'";
		String [][] workItemResult = QtServiceDelegate.getInstance().queryBySqlWithoutKey(queryWorkItemByUserSql);
		
		// A user with no work item in this execution makes the call fail; a row without columns
		// returns "" instead.
		if(workItemResult == null ||workItemResult.length == 0) {
			throw new VCIError("查询任务对象出现了错误",new String[]{});
		}
		else {
			if(workItemResult[0] != null && workItemResult[0].length > 0) {
				return workItemResult[0][0];
			}
			else
			{
				return "";
			}
		}
	}

	/**
	 * 删除执行ID下的工作项
	 * @param excutionid
	 * @throws VCIError 
	 */
	public void deleteForkTask(String excutionid) throws VCIError {
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		//字典条件
		QueryTemplate qtl = new QueryTemplate();
		//查询字段
		List<String>queryList=new ArrayList<String>();
		queryList.add("*");
		qtl.setBtmType(WI_NAME);
		qtl.setClauseList(queryList);
		qtl.setId("p");
		qtl.setType("btm");
		qtl.setRightFlag(false);
		//定义参数
		Map<String, String> map = new HashMap<String, String>();
		// The execution id is passed with "*" appended, for example "exec.1" becomes "exec.1*".
		map.put("executionid", excutionid+"*");
		Condition condition = Tool.getCondition(map);
		qtl.setCondition(condition);

		BusinessObject[] findBTMObjects = QtServiceDelegate.getInstance().findBTMObjects(qtl.getId(), Tool.qtTOXMl(qtl).asXML());

		boDelegate.batchDeleteBusinessObject(findBTMObjects, 1);

	}

	public void saveForComplete(String userName,String[] ObjectOids,Task task,String btmType,String btmDesc,
			String processName,String nextTaskId,String owner) throws VCIError {
		List<LinkObject> cloList = new ArrayList<LinkObject>();
        //业务对象集合
        List<BusinessObject> cboList =new ArrayList<BusinessObject>();
        BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();

		String idExec = task.getExecutionId();
		// The assigner comes from the workflow instance table first; the passed owner is used only
		// when that lookup gives an empty string, including when no row exists.
		String ownerWFI = getFlowInstanceOwner(idExec);
		if(StringUtils.isEmpty(ownerWFI)) {
			//owner传过来有时候是错误的，所以改为以先从流程中获取的
			ownerWFI = owner;
		}

			//构建工作项对象
		BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
		fromBo.id=new ObjectUtility().getNewObjectID36();
		fromBo.name= processName+"-"+task.getName();
		fromBo.description=btmDesc;
		fromBo.lcStatus="Executing";

		ObjectTool.setBOAttributeValue(fromBo,  "code", task.getName());
		ObjectTool.setBOAttributeValue(fromBo,  "assigner", ownerWFI);
		ObjectTool.setBOAttributeValue(fromBo,  "principal", userName);
		ObjectTool.setBOAttributeValue(fromBo,  "workType", "2");
		ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
		// The new item is filed under nextTaskId and the task's execution id, so later lookups by
		// the next task find it.
		ObjectTool.setBOAttributeValue(fromBo,  "taskoid", nextTaskId);
		ObjectTool.setBOAttributeValue(fromBo,  "executionid", idExec);
		cboList.add(fromBo);

		//---------LINK obj  oid为objId的流程类型和流程id相同的流程对象
		for(int k=0;k<ObjectOids.length;k++)
        {

			// Looks up the process type recorded for this object in this execution; if several
			// rows come back, the last one wins.
			String flowobjectsql = "select t.PLPROCESSTYPE from plflowobject t where t.plobjectid ='"+escapeSql(ObjectOids[k])+"' and t.plexecutionid = '"+escapeSql(task.getExecutionId())+"'";
			SQLQuery flowobjectSQLQuery = HibernateSessionFactory.getSession().createSQLQuery(flowobjectsql);
			List<?> flowobjectlist = flowobjectSQLQuery.list();
			for (int j=0; j< flowobjectlist.size();j++) {
				Object object = flowobjectlist.get(j);
				// With no row, btmType keeps its previous value, either the parameter or the type
				// found for an earlier object; for objects A and B where only A has a row of type
				// "part", B is also fetched as "part".
				btmType = String.valueOf(object);
			}

			//构建关联质询
			LinkObject clo = loDelegate.initLinkObject("input");
				// The fetched object becomes the to side of the link, with btmDesc as its
				// description.
				BusinessObject toBO = boDelegate.getInfoBusinessObject(ObjectOids[k], btmType);
				ObjectTool.setLOAttributeValue(clo,  "linkdescription", btmDesc);
				ObjectTool.setLOFromBO(clo, fromBo);
				ObjectTool.setLOToBO(clo, toBO);
				//关联质询加入集合
				cloList.add(clo);
        }
		
		boDelegate.batchCreateBusinessObjectWithLink(
				cboList.toArray(new BusinessObject[0]), cloList.toArray(new LinkObject[0]) );
	

	}

	public void saveForComplete_v1(String userName, String[] ObjectOids, Task task, String btmType, String btmDesc,
			String processName, String nextTaskId, String owner,String[] objectProperty,String[][] objectPropertyValues) throws VCIError {
		List<LinkObject> cloList = new ArrayList<LinkObject>();
        //业务对象集合
        List<BusinessObject> cboList = new ArrayList<BusinessObject>();
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();

		String idExec = task.getExecutionId();
		String ownerWFI = getFlowInstanceOwner(idExec);
		if(StringUtils.isEmpty(ownerWFI)) {
			ownerWFI = owner;
		}

			//构建工作项对象
		BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
		fromBo.id=new ObjectUtility().getNewObjectID36();
		fromBo.name= processName+"-"+task.getName();
		fromBo.description=btmDesc;
		fromBo.lcStatus="Executing";

		ObjectTool.setBOAttributeValue(fromBo,  "code", task.getName());
		ObjectTool.setBOAttributeValue(fromBo,  "assigner", ownerWFI);
		ObjectTool.setBOAttributeValue(fromBo,  "principal", userName);
		ObjectTool.setBOAttributeValue(fromBo,  "workType", "2");
		ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
		ObjectTool.setBOAttributeValue(fromBo,  "taskoid", nextTaskId);
		ObjectTool.setBOAttributeValue(fromBo,  "executionid", task.getExecutionId());
		cboList.add(fromBo);

		// Each row of objectPropertyValues yields one link; objectProperty names the columns, so
		// each row must be no longer than objectProperty.
		for(int j = 0; j < objectPropertyValues.length; j++)
        {


				//构建关联质询
				LinkObject clo = loDelegate.initLinkObject("input");
				for(int j1=0;j1<objectPropertyValues[j].length;j1++)
				{
					
					String value = objectPropertyValues[j][j1];
					// Column names are lower-cased before matching, and only oid, revisionoid,
					// nameoid and btmname fill link fields; other columns are skipped. For
					// example, columns {"OID","BtmName"} with row {"x1","part"} set toOid to x1
					// and toBTMName to part.
					String filed = objectProperty[j1].toLowerCase();
					if("oid".equals(filed)){
						clo.toOid=value;
					}else if("revisionoid".equals(filed)){
						clo.toRevisionOid=value;
					}else if("nameoid".equals(filed)){
						clo.toNameOid=value;
					}else if("btmname".equals(filed)){
						clo.toBTMName=value;
					}
					
				}
				
				// The to side comes from the property columns above, so no business object is
				// fetched, and no linkdescription is set on these links.
				ObjectTool.setLOFromBO(clo, fromBo);
				//关联质询加入集合
				cloList.add(clo);
        }
		boDelegate.batchCreateBusinessObjectWithLink(
				cboList.toArray(new BusinessObject[0]), cloList.toArray(new LinkObject[0]) );
	
	}
	

	public void saveForCompleteAndSaveOpinion_v1(String userName, String[] objectOids, Task task, String btmType, String btmDesc,
			String processName, String nextTaskId, String owner,String[] objectProperty,String[][] allObjectPropertyValues,String outcome, String approvalNote,Set<String> selecedOidSet) throws VCIError {
		List<LinkObject> cloList = new ArrayList<LinkObject>();
        //业务对象集合
        List<BusinessObject> cboList =new ArrayList<BusinessObject>();
        BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
        BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();

		String idExec = task.getExecutionId();
		// Same owner lookup and fallback as in saveForComplete.
		String ownerWFI = getFlowInstanceOwner(idExec);
		if(StringUtils.isEmpty(ownerWFI)) {
			//owner传过来有时候是错误的，所以改为以先从流程中获取的
			ownerWFI = owner;
		}

			//构建工作项对象
		BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
		fromBo.id=new ObjectUtility().getNewObjectID36();
		fromBo.name= processName+"-"+task.getName();
		fromBo.description=btmDesc;
		fromBo.lcStatus="Executing";

		ObjectTool.setBOAttributeValue(fromBo,  "code", task.getName());
		ObjectTool.setBOAttributeValue(fromBo,  "assigner", ownerWFI);
		ObjectTool.setBOAttributeValue(fromBo,  "principal", userName);
		ObjectTool.setBOAttributeValue(fromBo,  "worktype", "2");
		ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
		ObjectTool.setBOAttributeValue(fromBo,  "taskoid", nextTaskId);
		ObjectTool.setBOAttributeValue(fromBo,  "executionid", task.getExecutionId());
		cboList.add(fromBo);

		// Builds links from the property table exactly as saveForComplete_v1, then adds an
		// approval opinion to each.
		for(int j = 0; j < allObjectPropertyValues.length; j++)
        {
			//构建关联质询
			LinkObject clo = loDelegate.initLinkObject("input");
			for(int j1=0;j1<allObjectPropertyValues[j].length;j1++)
			{
				
				String value = allObjectPropertyValues[j][j1];
				String filed = objectProperty[j1].toLowerCase();
				if("oid".equals(filed)){
					clo.toOid=value;
				}else if("revisionoid".equals(filed)){
					clo.toRevisionOid=value;
				}else if("nameoid".equals(filed)){
					clo.toNameOid=value;
				}else if("btmname".equals(filed)){
					clo.toBTMName=value;
				}
			}
			
			//判断该对象是否被勾选了，如果是，那么添加表单的审批意见备注
			//(可能存在不通过，但是没有备注的，不填备注那么意见就是不通过了)
			String option = "";
			// The first column of each row is checked against the selected oids, so objectProperty
			// must list the oid column first for this to match.
			if(selecedOidSet.contains(allObjectPropertyValues[j][0])) {
				// For a selected row with outcome "Reject" and note "missing drawing", the opinion
				// is "Reject:missing drawing"; with an empty note it is just "Reject"; rows that
				// were not selected get "".
				option = option+ outcome;
				if(!"".equals(approvalNote))
					option +=":"+approvalNote;
			}
			
			// The opinion is stored as the link's description, one per linked object.
			ObjectTool.setLOAttributeValue(clo,  "linkdescription", option);
			ObjectTool.setLOFromBO(clo, fromBo);
			//关联质询加入集合
			cloList.add(clo);
        }
		boDelegate.batchCreateBusinessObjectWithLink(
				cboList.toArray(new BusinessObject[0]), cloList.toArray(new LinkObject[0]) );

	}
	
	
	//结束流程
	public void endProcess( String processInstanceId ) throws VCIError{
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		//字典条件
		QueryTemplate qtl = new QueryTemplate();
		//查询字段
		List<String>queryList=new ArrayList<String>();
		queryList.add("*");
		qtl.setBtmType(WI_NAME);
		qtl.setClauseList(queryList);
		qtl.setId("p");
		qtl.setType("btm");
		qtl.setRightFlag(false);
		//定义参数
		Map<String, String> map = new HashMap<String, String>();
		// Matches work items by the process instance id with "*" appended, with no status
		// condition, so items in every state are removed.
		map.put("executionid", processInstanceId+"*");
		Condition condition = Tool.getCondition(map);
		qtl.setCondition(condition);
		BusinessObject[] findBTMObjects = QtServiceDelegate.getInstance().findBTMObjects(qtl.getId(), Tool.qtTOXMl(qtl).asXML());
		 
		//删除Workitem对象
		boDelegate.batchDeleteBusinessObject(findBTMObjects, 1);
		
		//配置了流程实例对象时才执行
		if(isWorkFlowInstanceExist()) {
			//作废WorkflowInstance 数据
			ObsoleteWorkflowInstance(processInstanceId);
		}
	}
	
	private void ObsoleteWorkflowInstance(String processInstanceId) throws VCIError {

		QueryTemplate qtl = new QueryTemplate();
		//查询字段
		List<String>queryList=new ArrayList<String>();
		queryList.add("*");
		qtl.setBtmType(WFI_NAME);
		qtl.setClauseList(queryList);
		// Uses its own template id and the "workflowinstance" type instead of the work item type.
		qtl.setId("workflowinstanceQuery");
		qtl.setType("btm");
		qtl.setRightFlag(false);
		//定义参数
		Map<String, String> map = new HashMap<String, String>();
		map.put("executionid", processInstanceId+"*");
		Condition condition = Tool.getCondition(map);
		qtl.setCondition(condition);
		BusinessObject[] findBTMObjects = QtServiceDelegate.getInstance().findBTMObjects(qtl.getId(), Tool.qtTOXMl(qtl).asXML());
 
		for (BusinessObject bo : findBTMObjects) {
			// The workflow instance object is kept and only its status column is set to Obsoleted,
			// unlike work items, which are deleted.
			ObjectTool.setBOAttributeValue(bo, BusinessConstants.SELECT_LCSTATUS.toLowerCase(), "Obsoleted");
		
		}
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		// Called even when nothing matched, in which case the array is empty.
		boDelegate.batchUpdateBusinessObject(findBTMObjects);
	
	
	}

	public void updataForAssign(String fromUser, String[] userName, String taskId,int j) throws VCIError {
		//修改工作项负责人为新负责人
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		
			// Needs at least one work item of fromUser for taskId and j within userName; only the
			// first match is changed, and items in any state can match.
			BusinessObject[] businessObject = getTaskBusinessObject(fromUser, taskId);
			// j picks which of the new user names takes the item.
			ObjectTool.setBOAttributeValue(businessObject[0],  "principal", userName[j]);
			boDelegate.updateBuinessObject(businessObject[0]);
		
	}

	/**
	 * 根据任务拥有人和任务ID，获取任务工作项
	 * @param fromUser
	 * @param taskId
	 * @return
	 * @throws VCIError
	 */
	private BusinessObject[] getTaskBusinessObject(String fromUser,
			String taskId) throws VCIError {
		QueryTemplate qtl = new QueryTemplate();
		//查询字段
		List<String>list=new ArrayList<String>();
		list.add("*");
		qtl.setBtmType(WI_NAME);
		qtl.setClauseList(list);
		qtl.setId("p");
		qtl.setType("btm");
		qtl.setRightFlag(false);
		//定义参数
		Map<String, String> map = new HashMap<String, String>();
		//=任务类型
		map.put("principal", fromUser);
		map.put("businesstype", "5");
		map.put("taskoid", taskId );
		Condition condition = Tool.getCondition(map);
		qtl.setCondition(condition);
		BusinessObject[] findBTMObjects = QtServiceDelegate.getInstance().findBTMObjects(qtl.getId(), Tool.qtTOXMl(qtl).asXML());
		return findBTMObjects;
	}
	

	/**
	 * 会签时，创建已完成的工作项并关联到流程数据
	 * @param fromUser
	 * @param taskId
	 * @throws VCIError
	 */
	public void updataWorkitemForComplete( String fromUser, String taskId) throws VCIError {
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();
		List<LinkObject> cloList = new ArrayList<LinkObject>();
        //业务对象集合
        List<BusinessObject> cboList =new ArrayList<BusinessObject>();
        //工作项
        BusinessObject[] tasks = getTaskBusinessObject(fromUser,taskId);

        // Without a work item of fromUser for this task there is nothing to copy, so the call
        // fails before creating anything.
        if(tasks==null || tasks.length==0)
        	throw new VCIError("查询任务对象出现了错误",new String[]{});
        
        BusinessObject task=tasks[0];
        
        // The existing item's execution id drives the owner lookup, the data ids and the type
        // queries below.
        String idExec = ObjectTool.getBOAttributeValue(task, "executionid");
		String ownerWFI = getFlowInstanceOwner(idExec);
		if(StringUtils.isEmpty(ownerWFI)) {
			// When no instance owner is recorded, the owner of the found work item is used as
			// assigner.
			ownerWFI = task.owner;
		}

		//构建工作项对象
		BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
		fromBo.id=new ObjectUtility().getNewObjectID36();
		// The new item copies name, description and code from the found item but is created
		// Completed, recording that fromUser finished the task; the found item itself is not
		// changed here.
		fromBo.name=task.name;
		fromBo.description=task.description;
		fromBo.lcStatus="Completed";

		ObjectTool.setBOAttributeValue(fromBo,  "code", ObjectTool.getBOAttributeValue(task, "code"));
		ObjectTool.setBOAttributeValue(fromBo,  "assigner", ownerWFI);
		ObjectTool.setBOAttributeValue(fromBo,  "principal", fromUser);
		ObjectTool.setBOAttributeValue(fromBo,  "worktype", "2");
		ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
		ObjectTool.setBOAttributeValue(fromBo,  "taskoid", taskId);
		ObjectTool.setBOAttributeValue(fromBo,  "executionid", ObjectTool.getBOAttributeValue(task, "executionid"));
		cboList.add(fromBo);
		
		//工作项关联到流程数据
		//---------LINK obj
		//1、获取业务对象
		String[] ObjectOids = new ProcessTemplateService().getDataId(ObjectTool.getBOAttributeValue(task, "executionid"));
		//2、获取对象类型
		String flowinstancesql = "select t.pltablename,t.pldesc,t.processname from PLFLOWINSTANCE t where t.plexecutionid = :executionid";
		SQLQuery flowinstancecreateSQLQuery = HibernateSessionFactory.getSession().createSQLQuery(flowinstancesql);
		flowinstancecreateSQLQuery.setParameter("executionid", ObjectTool.getBOAttributeValue(task, "executionid"));
		List<?> flowinstancelist = flowinstancecreateSQLQuery.list();
		String btmType = "";
		String btmDesc = "";
		// If several flow instance rows exist, the last one supplies the default type and the link
		// description.
		for (int j=0; j< flowinstancelist.size();j++) {
			Object[] object = (Object[])flowinstancelist.get(j);
			btmType = String.valueOf(object[0]);
			btmDesc = (String)object[1];
		}
		
		for(int k=0;k<ObjectOids.length;k++)
        {
			//遍历流程对象是否与objid相同如果相同则获取对象类型名称，生成关联对象，创建业务对象连接到流程每个对象
			String flowobjectsql = "select t.PLPROCESSTYPE from plflowobject t where t.plobjectid = :objectid and t.plexecutionid = :executionid";
			SQLQuery flowobjectSQLQuery = HibernateSessionFactory.getSession().createSQLQuery(flowobjectsql);
			flowobjectSQLQuery.setParameter("objectid", ObjectOids[k]);
			flowobjectSQLQuery.setParameter("executionid", ObjectTool.getBOAttributeValue(task, "executionid"));
			List<?> flowobjectlist = flowobjectSQLQuery.list();
			// A type found in plflowobject replaces the default and stays in btmType for later
			// objects that have no row of their own.
			for (int j=0; j< flowobjectlist.size();j++) {
				Object object = flowobjectlist.get(j);
				btmType = String.valueOf(object);
			}

			//构建关联对象，并将业务对象关联到大对象
			LinkObject clo = loDelegate.initLinkObject("input");
			BusinessObject toBO = boDelegate.getInfoBusinessObject(ObjectOids[k], btmType);
			ObjectTool.setLOAttributeValue(clo,  "linkdescription", btmDesc);
			ObjectTool.setLOFromBO(clo, fromBo);
			ObjectTool.setLOToBO(clo, toBO);
			//关联质询加入集合
			cloList.add(clo);
        }

		//创建业务对象并关联
		boDelegate.batchCreateBusinessObjectWithLink(
				cboList.toArray(new BusinessObject[0]), cloList.toArray(new LinkObject[0]) );
	}
	
	/**
	 * 抄送时
	 * @param taskid
	 * @param fromUser
	 * @param userName
	 * @throws VCIError 
	 */
	public void transmitTaskByPlm(String taskid,String fromUser, String[] userName) throws VCIError
	{
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();
		
		//关联对象集合
		List<LinkObject> cloList = new ArrayList<LinkObject>();
		//业务对象集合
        List<BusinessObject> cboList =new ArrayList<BusinessObject>();
        

        //工作项
        BusinessObject[] tasks = getTaskBusinessObject(fromUser,taskid);

        if(tasks==null || tasks.length==0)
        	throw new VCIError("查询任务信息失败！",null);
        
        BusinessObject task=tasks[0];
		//复制上一步工作项，并修改principal(找人)
		
		for(int j = 0; j < userName.length; j++)
        {
			
			// The same task object is reused: its principal is overwritten on each pass, so the
			// first name updates the stored item and each later pass hands the tasks array, whose
			// first element now carries that later name, to createBusinessObject.
			ObjectTool.setBOAttributeValue(task,  "principal", userName[j]);
			if(j==0) {
				//修改工作项
				boDelegate.updateBuinessObject(task);
				
			}else {
				//创建业务对象
				boDelegate.createBusinessObject(tasks,new LinkObject() );
			}
        }
		
        // Read after the loop, so task still holds its execution id and owner, while its principal
        // is now the last forwarded user.
        String idExec = ObjectTool.getBOAttributeValue(task, "executionid");
		String ownerWFI = getFlowInstanceOwner(idExec);
		if(StringUtils.isEmpty(ownerWFI)) {
			ownerWFI = task.owner;
		}

		//创建完成状态的workItem
		BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
		fromBo.id=new ObjectUtility().getNewObjectID36();
		fromBo.name=task.name;
		fromBo.description=task.description;
		// A Completed item for fromUser records the forwarding step, filed under the same task and
		// execution.
		fromBo.lcStatus="Completed";
		
		ObjectTool.setBOAttributeValue(fromBo,  "assigner", ownerWFI);
		ObjectTool.setBOAttributeValue(fromBo,  "principal", fromUser);
		ObjectTool.setBOAttributeValue(fromBo,  "worktype", "2");
		ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
		ObjectTool.setBOAttributeValue(fromBo,  "taskoid", taskid);
		ObjectTool.setBOAttributeValue(fromBo,  "executionid", idExec);
		cboList.add(fromBo);
		
		//创建关联对象
		//---------LINK obj
		//1、获取业务对象
		String[] ObjectOids = new ProcessTemplateService().getDataId(ObjectTool.getBOAttributeValue(task, "executionid"));
		//2、获取对象类型
		String sqlFI = "select t.pltablename,t.pldesc,t.processname from PLFLOWINSTANCE t where t.plexecutionid = :executionid";
		SQLQuery flowinstancecreateSQLQuery = HibernateSessionFactory.getSession().createSQLQuery(sqlFI);
		flowinstancecreateSQLQuery.setParameter("executionid", idExec);
		List<?> flowinstancelist = flowinstancecreateSQLQuery.list();
		String btmType = "";
		String btmDesc = "";
		// Only the first flow instance row is used here; with no row, btmType and btmDesc stay "".
		if(flowinstancelist.size()>0) {
			Object[] object = (Object[])flowinstancelist.get(0);
			btmType = String.valueOf(object[0]);
			btmDesc = (String)object[1];
		}
		
		
		
		//流程每个对象添加关联关系到WORKITEM
		for(int k=0;k<ObjectOids.length;k++)
        {
			//构建关联对象
			LinkObject clo = loDelegate.initLinkObject("input");
			
			//根据获取的对象ID，类型获取对应的对象，将对象关联到新建的WorkItem中去
			BusinessObject toBO = boDelegate.getInfoBusinessObject(ObjectOids[k], btmType);
			ObjectTool.setLOAttributeValue(clo,  "linkdescription", btmDesc);
			ObjectTool.setLOFromBO(clo, fromBo);
			ObjectTool.setLOToBO(clo, toBO);
			
			//关联质询加入集合
			cloList.add(clo);
        }
		
		//创建业务对象
		boDelegate.batchCreateBusinessObjectWithLink(
				cboList.toArray(new BusinessObject[0]), cloList.toArray(new LinkObject[0]) );
	}

	public void saveForStart_v1(FlowInstanceInfo flowInstanceInfo,Task task,String userName,String taskId,
			String executionid,String[] objId,Map<String, Object> variables,String[] objectProperty,String[][] objectPropertyValues) throws VCIError {
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		BOFactoryServerBODelegate bofBoDelegate = BOFactoryServerBODelegate.getInstance();
		LOFacotryServerLODelegate loDelegate = LOFacotryServerLODelegate.getInstance();
		//关联对象集合
		List<LinkObject> cloList = new ArrayList<LinkObject>();
		//业务对象集合
		List<BusinessObject> cboList =new ArrayList<BusinessObject>();
		
		
			//构建工作项对象
			BusinessObject fromBo = bofBoDelegate.initBusinessObject(WI_NAME);
			fromBo.id=new ObjectUtility().getNewObjectID36();
			fromBo.name=flowInstanceInfo.processName+"-"+task.getName();
			fromBo.description=flowInstanceInfo.desc;
			fromBo.lcStatus="Executing";

			ObjectTool.setBOAttributeValue(fromBo,  "code", task.getName());
			ObjectTool.setBOAttributeValue(fromBo,  "assigner", flowInstanceInfo.creator);
			ObjectTool.setBOAttributeValue(fromBo,  "principal", userName);
			ObjectTool.setBOAttributeValue(fromBo,  "worktype", "2");
			ObjectTool.setBOAttributeValue(fromBo,  "businesstype", "5");//业务对象 为工作项
			ObjectTool.setBOAttributeValue(fromBo,  "taskoid", taskId);
			ObjectTool.setBOAttributeValue(fromBo,  "executionid", executionid);
		     cboList.add(fromBo);

			//构建审批对象,从有流程数据的枢纽模块中获取业务对象
			BusinessObject[] toBOs = boDelegate.getBatchBusinessObject(objId, flowInstanceInfo.tableName);

			// Same row-to-link mapping as saveForComplete_v1, with objectProperty naming the
			// columns of every row.
			for(int j = 0; j < objectPropertyValues.length; j++)
	        {
				
					//构建关联质询
					LinkObject clo = loDelegate.initLinkObject("input");
					for(int j1=0;j1<objectPropertyValues[j].length;j1++)
					{
						String value = objectPropertyValues[j][j1];
						String filed = objectProperty[j1].toLowerCase();
						if("oid".equals(filed)){
							clo.toOid=value;
						}else if("revisionoid".equals(filed)){
							clo.toRevisionOid=value;
						}else if("nameoid".equals(filed)){
							clo.toNameOid=value;
						}else if("btmname".equals(filed)){
							clo.toBTMName=value;
						}
						
					}
					
					
					ObjectTool.setLOFromBO(clo, fromBo);
					//关联质询加入集合
					cloList.add(clo);
					
			}
			// The instance object links to the objects fetched by objId, with the flow
			// description, even though the work item links were built from property rows.
			if(isWorkFlowInstanceExist())
				cunstructWorkFlowInstanceObj(bofBoDelegate, loDelegate, cboList, cloList, flowInstanceInfo, executionid, toBOs);

		boDelegate.batchCreateBusinessObjectWithLink(
				cboList.toArray(new BusinessObject[0]), cloList.toArray(new LinkObject[0]) );
	
	}

	/**
	 * 通过接口更新负责人
	 */
	@Override
	public void updateExecutingWorkItemPrincipalToNewUserName(String taskId, String fromUserName, String newUserName) throws VCIError {
		QueryTemplate qt = new QueryTemplate();
		List<String>list=new ArrayList<String>();
		list.add("*");
		qt.setBtmType(WI_NAME);
		qt.setClauseList(list);
		qt.setId("p");
		qt.setType("btm");
		qt.setRightFlag(false);
		//参数
		Map<String, String> map = new HashMap<String, String>();
        // Like updateWorkItemPrincipal but also keyed on the old principal, so only fromUserName's
        // Executing items for the task move to newUserName.
        map.put("businesstype", "5");
        map.put("taskoid", taskId );
        map.put("lcstatus", "Executing");
        map.put("principal", fromUserName);
		Condition condition = Tool.getCondition(map);
		qt.setCondition(condition);
		BusinessObject[] findBTMObjects = QtServiceDelegate.getInstance().findBTMObjects(qt.getId(), Tool.qtTOXMl(qt).asXML());
		BOFactoryServerDelegate boDelegate = BOFactoryServerDelegate.getInstance();
		List<BusinessObject> oldBoUpdatelist= new ArrayList<BusinessObject>();
		for (BusinessObject businessObject : findBTMObjects) {
			ObjectTool.setBOAttributeValue(businessObject, "principal", newUserName);
			oldBoUpdatelist.add(businessObject);
		}
		
		if(oldBoUpdatelist != null && oldBoUpdatelist.size() >0) {
			boDelegate.batchUpdateBusinessObject(oldBoUpdatelist.toArray(new BusinessObject[0]) );
		}
		
	}
	
	/**
	 * 根据当前的任务的执行流程ID，去获取流程发起人
	 * @param idExec 任务的执行流程ID
	 * @return 流程发起人
	 * @throws VCIError
	 */
	private String getFlowInstanceOwner(String idExec) throws VCIError {
		// idExec is trimmed before quoting and must not be null; only the owner column of the
		// first row is read.
		String sql = "select owner from "+WFI_TABLE_NAME+" where executionid ='"+escapeSql(idExec.trim())+"'";
		String [][] result = QtServiceDelegate.getInstance().queryBySqlWithoutKey(sql);
		// Both no row and an empty first row give "", which every caller treats as no owner and
		// replaces with its own fallback.
		if(result == null ||result.length == 0) {
			return "";
		}else {
			if(result[0] != null&& result[0].length> 0 )
				return result[0][0];
			else
				return "";
		}
	}
	
}
