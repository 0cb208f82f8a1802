// Stand-in for the workflow server's process template service: the objects of a process execution, as the
// engine keeps them in PLFLOWOBJECT.
package com.taltatro.rmip.workflow.server.template;

import java.util.List;

import com.taltatro.base.server.persistence.dao.HibernateSessionFactory;

public class ProcessTemplateService {
	/** 流程执行下的业务对象oid */
	public String[] getDataId(String executionId) {
		List<?> oids = HibernateSessionFactory.getSession()
				.createSQLQuery("select plobjectid from PLFLOWOBJECT where plexecutionid = :executionid")
				.setParameter("executionid", executionId).list();
		return oids.toArray(new String[0]);
	}
}
