// Stand-in for the PLM platform's link object: its ends as fields, its attributes by name.
package plm.bs.bom.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkObject {
	public String oid;
	public String ltName;
	public String fromOid;
	public String fromRevisionOid;
	public String fromNameOid;
	public String fromBTMName;
	public String toOid;
	public String toRevisionOid;
	public String toNameOid;
	public String toBTMName;
	/** 其他属性，键为小写的列名 */
	public Map<String, String> attributes = new LinkedHashMap<String, String>();
}
