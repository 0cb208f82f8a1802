// Stand-in for the PLM platform's query template.
package plm.oq.objectQuery.common;

import java.util.List;

public class QueryTemplate {
	String id;
	String type;
	String btmType;
	boolean rightFlag;
	List<String> clauseList;
	Condition condition;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBtmType(String btmType) {
		this.btmType = btmType;
	}

	public void setRightFlag(boolean rightFlag) {
		this.rightFlag = rightFlag;
	}

	public void setClauseList(List<String> clauseList) {
		this.clauseList = clauseList;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
