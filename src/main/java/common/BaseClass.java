package common;

import common.data.db.DBConnect;

import java.time.LocalDate;

public class BaseClass {
	public DBConnect dbConnect = new DBConnect();

	/**
	 * The next id of the column tablename+"id", so ids grow with insert order.
	 */
	public long createTableID(String table) throws YosException {
		// An empty table has a null max, so ifnull makes the first id 1.
		return dbConnect.runSqlQuery("select ifnull(max(" + table + "id),0)+1 as id from " + table).get(0)
				.getLong("id");
	}

	/**
	 * Today as yyyy-MM-dd.
	 */
	public static String getDate_Str() {
		// Uses the JVM's default time zone to decide what today is.
		return LocalDate.now().toString();
	}

	public enum FieldType {
		Smallint, Int, BigInt, Decimal, JSON
	}
}
