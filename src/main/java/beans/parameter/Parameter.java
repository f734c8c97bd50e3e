package beans.parameter;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

public class Parameter {
	/**
	 * The value of the sys_parameter row with this name, "" when there is none.
	 */
	public static String get(String name) throws YosException {
		// Only the first matching row counts, and a missing name yields "" rather than null.
		Rows rows = new DBConnect().runSqlQuery("select value from sys_parameter where name=?", name);
		return rows.isNotEmpty() ? rows.get(0).getString("value") : "";
	}
}
