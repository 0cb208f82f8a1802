// Stand-in for the PLM platform's query service: finds the objects that a query template's XML selects,
// and runs a given SQL. A database error becomes a VCIError.
package plm.oq.objectQuery.server.delegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;

import com.taltatro.base.server.persistence.dao.HibernateSessionFactory;
import com.taltatro.corba.common.VCIError;

import plm.bs.bom.common.BusinessObject;
import plm.bs.bom.servobject.BOFactoryServerDelegate;

public class QtServiceDelegate {
	private static final QtServiceDelegate INSTANCE = new QtServiceDelegate();

	public static QtServiceDelegate getInstance() {
		return INSTANCE;
	}

	/** 查询模板所选的业务对象：各列等于条件值，值中的'*'匹配任意字符 */
	public BusinessObject[] findBTMObjects(String id, String xml) throws VCIError {
		Element root;
		try {
			root = DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new VCIError(e.getMessage(), new String[] { id });
		}
		String btmType = root.attributeValue("btmType");
		List<String> where = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (Element item : root.element("condition").elements("item")) {
			where.add(item.attributeValue("key") + " like ? escape '\\'");
			values.add(item.attributeValue("value").replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
					.replace('*', '%'));
		}
		String sql = "select oid from PLATFORMBTM_" + btmType.toUpperCase()
				+ (where.isEmpty() ? "" : " where " + String.join(" and ", where));
		String[][] rows = query(sql, values);
		String[] oids = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			oids[i] = rows[i][0];
		}
		return BOFactoryServerDelegate.getInstance().getBatchBusinessObject(oids, btmType);
	}

	/** 执行给定的SQL，每行为字符串数组，null为"" */
	public String[][] queryBySqlWithoutKey(String sql) throws VCIError {
		return query(sql, new ArrayList<String>());
	}

	private static String[][] query(String sql, List<String> values) throws VCIError {
		try {
			return HibernateSessionFactory.getSession().doReturningWork(connection -> {
				List<String[]> rows = new ArrayList<String[]>();
				try (PreparedStatement ps = connection.prepareStatement(sql)) {
					for (int i = 0; i < values.size(); i++) {
						ps.setString(i + 1, values.get(i));
					}
					try (ResultSet rs = ps.executeQuery()) {
						int columnCount = rs.getMetaData().getColumnCount();
						while (rs.next()) {
							String[] row = new String[columnCount];
							for (int i = 0; i < columnCount; i++) {
								row[i] = StringUtils.defaultString(rs.getString(i + 1));
							}
							rows.add(row);
						}
					}
				}
				return rows.toArray(new String[0][]);
			});
		} catch (HibernateException e) {
			throw new VCIError(ExceptionUtils.getRootCauseMessage(e), new String[] { sql });
		}
	}
}
