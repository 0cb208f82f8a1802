// Stand-in for the PLM platform's business object factory. The signed-in user, whom a new object is
// created by and owned by, stands in for the platform's sign-in: the server (here the example) or a test
// sets it.
package plm.bs.bom.servobject;

import com.taltatro.base.common.utility.ObjectUtility;

import plm.bs.bom.common.BusinessObject;

public class BOFactoryServerBODelegate {
	private static final BOFactoryServerBODelegate INSTANCE = new BOFactoryServerBODelegate();
	private static String userName;

	public static BOFactoryServerBODelegate getInstance() {
		return INSTANCE;
	}

	/** 设置当前登录用户 */
	public static void setUserName(String signedInUserName) {
		userName = signedInUserName;
	}

	/** 新建业务对象：新的oid、版本oid、名称oid，创建人和所有者为当前用户 */
	public BusinessObject initBusinessObject(String btmName) {
		ObjectUtility utility = new ObjectUtility();
		BusinessObject bo = new BusinessObject();
		bo.oid = utility.getNewObjectID36();
		bo.revisionOid = utility.getNewObjectID36();
		bo.nameOid = utility.getNewObjectID36();
		bo.btmName = btmName;
		bo.creator = userName;
		bo.owner = userName;
		return bo;
	}
}
