// Stand-in for the PLM platform's business object: its system columns as fields, the others by name.
package plm.bs.bom.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class BusinessObject {
	public String oid;
	public String revisionOid;
	public String nameOid;
	public String btmName;
	public String id;
	public String name;
	public String description;
	public String lcStatus;
	public String creator;
	public String owner;
	/** 其他属性，键为小写的列名 */
	public Map<String, String> attributes = new LinkedHashMap<String, String>();
}
