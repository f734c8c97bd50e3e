/*
 * Lets code outside common.data create QuerySQL and InsertSQL, whose constructors are
 * package-private, bound to a given DBConnect.
 */
package common.data;

import common.data.db.DBConnect;

public class SQLFactory {
	public static QuerySQL createQuerySQL(DBConnect dbConnect, String table) {
		return new QuerySQL(dbConnect, table);
	}

	public static InsertSQL createInsertSQL(DBConnect dbConnect, String table) {
		return new InsertSQL(dbConnect, table);
	}
}
