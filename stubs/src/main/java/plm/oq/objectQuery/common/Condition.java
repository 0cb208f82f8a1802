// Stand-in for the PLM platform's query condition: each column equals its value, a '*' in the value
// standing for any run of characters.
package plm.oq.objectQuery.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Condition {
	final Map<String, String> values = new LinkedHashMap<String, String>();
}
