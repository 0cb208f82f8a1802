// Stand-in for the PLM platform's link object factory.
package plm.bs.bom.servobject;

import com.taltatro.base.common.utility.ObjectUtility;

import plm.bs.bom.common.LinkObject;

public class LOFacotryServerLODelegate {
	private static final LOFacotryServerLODelegate INSTANCE = new LOFacotryServerLODelegate();

	public static LOFacotryServerLODelegate getInstance() {
		return INSTANCE;
	}

	/** 新建链接对象：新的oid */
	public LinkObject initLinkObject(String ltName) {
		LinkObject lo = new LinkObject();
		lo.oid = new ObjectUtility().getNewObjectID36();
		lo.ltName = ltName;
		return lo;
	}
}
