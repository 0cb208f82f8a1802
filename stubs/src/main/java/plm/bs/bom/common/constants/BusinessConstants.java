// Stand-in for the PLM platform's column names.
package plm.bs.bom.common.constants;

public class BusinessConstants {
	public static final String SELECT_LCSTATUS = "LCSTATUS";
}
