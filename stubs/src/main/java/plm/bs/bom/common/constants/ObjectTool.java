// Stand-in for the PLM platform's object helper: attributes by column name, in any case, and the ends of
// a link.
package plm.bs.bom.common.constants;

import plm.bs.bom.common.BusinessObject;
import plm.bs.bom.common.LinkObject;

public class ObjectTool {
	public static void setBOAttributeValue(BusinessObject bo, String name, String value) {
		if (BusinessConstants.SELECT_LCSTATUS.equalsIgnoreCase(name)) {
			bo.lcStatus = value;
		} else {
			bo.attributes.put(name.toLowerCase(), value);
		}
	}

	public static String getBOAttributeValue(BusinessObject bo, String name) {
		return bo.attributes.get(name.toLowerCase());
	}

	public static void setLOAttributeValue(LinkObject lo, String name, String value) {
		lo.attributes.put(name.toLowerCase(), value);
	}

	public static void setLOFromBO(LinkObject lo, BusinessObject bo) {
		lo.fromOid = bo.oid;
		lo.fromRevisionOid = bo.revisionOid;
		lo.fromNameOid = bo.nameOid;
		lo.fromBTMName = bo.btmName;
	}

	public static void setLOToBO(LinkObject lo, BusinessObject bo) {
		lo.toOid = bo.oid;
		lo.toRevisionOid = bo.revisionOid;
		lo.toNameOid = bo.nameOid;
		lo.toBTMName = bo.btmName;
	}
}
