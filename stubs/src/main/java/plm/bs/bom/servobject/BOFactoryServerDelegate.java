// Stand-in for the PLM platform's object service: a business object of type X is a row of PLATFORMBTM_X,
// a link of type Y a row of PLATFORMLT_Y, each attribute a column. A database error becomes a VCIError.
package plm.bs.bom.servobject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.HibernateException;
import org.hibernate.jdbc.ReturningWork;

import com.taltatro.base.common.utility.ObjectUtility;
import com.taltatro.base.server.persistence.dao.HibernateSessionFactory;
import com.taltatro.corba.common.VCIError;

import plm.bs.bom.common.BusinessObject;
import plm.bs.bom.common.LinkObject;
import plm.bs.bom.common.constants.ObjectTool;

public class BOFactoryServerDelegate {
	private static final BOFactoryServerDelegate INSTANCE = new BOFactoryServerDelegate();

	public static BOFactoryServerDelegate getInstance() {
		return INSTANCE;
	}

	/** 按oid批量获取业务对象，按给定顺序返回找到的对象 */
	public BusinessObject[] getBatchBusinessObject(String[] oids, String btmName) throws VCIError {
		return work(connection -> {
			List<BusinessObject> bos = new ArrayList<BusinessObject>();
			try (PreparedStatement ps = connection.prepareStatement("select * from " + table(btmName) + " where oid = ?")) {
				for (String oid : oids) {
					ps.setString(1, oid);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							bos.add(read(rs));
						}
					}
				}
			}
			return bos.toArray(new BusinessObject[0]);
		});
	}

	public BusinessObject getInfoBusinessObject(String oid, String btmName) throws VCIError {
		BusinessObject[] bos = getBatchBusinessObject(new String[] { oid }, btmName);
		if (bos.length == 0) {
			throw new VCIError("对象不存在", new String[] { btmName, oid });
		}
		return bos[0];
	}

	public void batchCreateBusinessObjectWithLink(BusinessObject[] bos, LinkObject[] los) throws VCIError {
		work(connection -> {
			for (BusinessObject bo : bos) {
				insert(connection, table(bo.btmName), columns(bo));
			}
			for (LinkObject lo : los) {
				insert(connection, linkTable(lo.ltName), columns(lo));
			}
			return null;
		});
	}

	/** 将每个对象创建为新对象（新的oid、版本oid、名称oid），链接对象有类型时一并创建 */
	public void createBusinessObject(BusinessObject[] bos, LinkObject lo) throws VCIError {
		ObjectUtility utility = new ObjectUtility();
		work(connection -> {
			for (BusinessObject bo : bos) {
				Map<String, String> columns = columns(bo);
				columns.put("oid", utility.getNewObjectID36());
				columns.put("revisionoid", utility.getNewObjectID36());
				columns.put("nameoid", utility.getNewObjectID36());
				insert(connection, table(bo.btmName), columns);
			}
			if (lo.ltName != null) {
				insert(connection, linkTable(lo.ltName), columns(lo));
			}
			return null;
		});
	}

	public void updateBuinessObject(BusinessObject bo) throws VCIError {
		batchUpdateBusinessObject(new BusinessObject[] { bo });
	}

	/** 按oid更新对象的所有列 */
	public void batchUpdateBusinessObject(BusinessObject[] bos) throws VCIError {
		work(connection -> {
			for (BusinessObject bo : bos) {
				Map<String, String> columns = columns(bo);
				List<String> values = new ArrayList<String>(columns.values());
				values.add(bo.oid);
				execute(connection, "update " + table(bo.btmName) + " set " + String.join(" = ?, ", columns.keySet())
						+ " = ? where oid = ?", values);
			}
			return null;
		});
	}

	public void batchDeleteBusinessObject(BusinessObject[] bos, int mode) throws VCIError {
		work(connection -> {
			for (BusinessObject bo : bos) {
				execute(connection, "delete from " + table(bo.btmName) + " where oid = ?", Collections.singletonList(bo.oid));
			}
			return null;
		});
	}

	private static <T> T work(ReturningWork<T> work) throws VCIError {
		try {
			return HibernateSessionFactory.getSession().doReturningWork(work);
		} catch (HibernateException e) {
			throw new VCIError(ExceptionUtils.getRootCauseMessage(e), new String[0]);
		}
	}

	private static String table(String btmName) {
		return "PLATFORMBTM_" + btmName.toUpperCase();
	}

	private static String linkTable(String ltName) {
		return "PLATFORMLT_" + ltName.toUpperCase();
	}

	private static void insert(Connection connection, String table, Map<String, String> columns) throws SQLException {
		execute(connection, "insert into " + table + " (" + String.join(", ", columns.keySet()) + ") values ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", columns.values());
	}

	private static void execute(Connection connection, String sql, Collection<String> values) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			int index = 1;
			for (String value : values) {
				ps.setString(index++, value);
			}
			ps.executeUpdate();
		}
	}

	private static Map<String, String> columns(BusinessObject bo) {
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("oid", bo.oid);
		columns.put("revisionoid", bo.revisionOid);
		columns.put("nameoid", bo.nameOid);
		columns.put("btmname", bo.btmName);
		columns.put("id", bo.id);
		columns.put("name", bo.name);
		columns.put("description", bo.description);
		columns.put("lcstatus", bo.lcStatus);
		columns.put("creator", bo.creator);
		columns.put("owner", bo.owner);
		columns.putAll(bo.attributes);
		return columns;
	}

	private static Map<String, String> columns(LinkObject lo) {
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("oid", lo.oid);
		columns.put("f_oid", lo.fromOid);
		columns.put("f_revisionoid", lo.fromRevisionOid);
		columns.put("f_nameoid", lo.fromNameOid);
		columns.put("f_btmname", lo.fromBTMName);
		columns.put("t_oid", lo.toOid);
		columns.put("t_revisionoid", lo.toRevisionOid);
		columns.put("t_nameoid", lo.toNameOid);
		columns.put("t_btmname", lo.toBTMName);
		columns.putAll(lo.attributes);
		return columns;
	}

	private static BusinessObject read(ResultSet rs) throws SQLException {
		BusinessObject bo = new BusinessObject();
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String column = metaData.getColumnLabel(i).toLowerCase();
			String value = rs.getString(i);
			switch (column) {
			case "oid": bo.oid = value; break;
			case "revisionoid": bo.revisionOid = value; break;
			case "nameoid": bo.nameOid = value; break;
			case "btmname": bo.btmName = value; break;
			case "id": bo.id = value; break;
			case "name": bo.name = value; break;
			case "description": bo.description = value; break;
			case "creator": bo.creator = value; break;
			case "owner": bo.owner = value; break;
			default: ObjectTool.setBOAttributeValue(bo, column, value);
			}
		}
		return bo;
	}
}
