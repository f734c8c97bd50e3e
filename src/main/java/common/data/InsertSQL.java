/*
 * Builds a one-row insert from field/value pairs, kept in the order they were first set. The SQL
 * takes the form insert … select … from dual, so an optional where condition can suppress the row.
 * Values go in as bound parameters, while the table, field names and condition are spliced into
 * the SQL text.
 */
package common.data;

import common.YosException;
import common.data.db.DBConnect;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

/**
 * Inserts one row of setValue fields; with setWhere, only when that condition holds.
 */
public class InsertSQL {
	private final DBConnect dbConnect;
	private final String table;
	private final LinkedHashMap<String, Object> valuemap = new LinkedHashMap<>();
	/**
	 * Empty by default, so the select has no filter and the row is always inserted.
	 */
	private String where = "";

	InsertSQL(DBConnect dbConnect, String table) {
		this.dbConnect = dbConnect;
		this.table = table;
	}

	public void setValue(String field, Object value) {
		valuemap.put(field, value);
	}

	public void setDateValue(String field) {
		valuemap.put(field, new Timestamp(System.currentTimeMillis()));
	}

	public void setWhere(String condition) {
		where = " where " + condition;
	}

	public int insert() throws YosException {
		// Fields a and b with setWhere("x=1") give "insert into t (a,b) select ?,? from dual where
		// x=1". With no fields, repeat(-1) throws IllegalArgumentException.
		String sql = "insert into " + table + " (" + String.join(",", valuemap.keySet()) + ") select "
				+ "?,".repeat(valuemap.size() - 1) + "? from dual" + where;
		return dbConnect.runSqlUpdate(sql, valuemap.values().toArray());
	}
}
