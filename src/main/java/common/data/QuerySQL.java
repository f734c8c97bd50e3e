/*
 * Builds select * from a table with equality conditions joined by and. Each value is bound in the
 * order its field was first set, and setting a field again replaces its value but keeps its
 * position.
 */
package common.data;

import common.YosException;
import common.data.db.DBConnect;

import java.util.LinkedHashMap;

/**
 * select * from a table, where each setWhere field equals its value.
 */
public class QuerySQL {
	private final DBConnect dbConnect;
	private final String table;
	private final LinkedHashMap<String, Object> wheremap = new LinkedHashMap<>();

	QuerySQL(DBConnect dbConnect, String table) {
		this.dbConnect = dbConnect;
		this.table = table;
	}

	public void setWhere(String field, Object value) {
		wheremap.put(field, value);
	}

	public Rows query() throws YosException {
		String sql = "select * from " + table;
		if (!wheremap.isEmpty()) {
			// Fields a and b give "where a=? and b=?". With no conditions the whole table is
			// returned.
			sql += " where " + String.join("=? and ", wheremap.keySet()) + "=?";
		}
		return dbConnect.runSqlQuery(sql, wheremap.values().toArray());
	}
}
