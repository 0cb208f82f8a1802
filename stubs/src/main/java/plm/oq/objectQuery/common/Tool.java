// Stand-in for the PLM platform's query tool: builds a condition, and writes a query template as XML for
// QtServiceDelegate.findBTMObjects.
package plm.oq.objectQuery.common;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Tool {
	public static Condition getCondition(Map<String, String> map) {
		Condition condition = new Condition();
		condition.values.putAll(map);
		return condition;
	}

	public static Document qtTOXMl(QueryTemplate qt) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("QueryTemplate").addAttribute("id", qt.id).addAttribute("type", qt.type)
				.addAttribute("btmType", qt.btmType).addAttribute("rightFlag", String.valueOf(qt.rightFlag));
		for (String clause : qt.clauseList) {
			root.addElement("clause").setText(clause);
		}
		Element condition = root.addElement("condition");
		for (Map.Entry<String, String> entry : qt.condition.values.entrySet()) {
			condition.addElement("item").addAttribute("key", entry.getKey()).addAttribute("value", entry.getValue());
		}
		return document;
	}
}
