/*
 * Runs parameterised SQL over JDBC with a url, user and password loaded once from /db.properties
 * when the class initialises. Each call opens its own connection and closes it together with the
 * statement and result set, so no connection or transaction spans calls. Any SQLException is
 * rethrown as YosException that keeps only the message.
 */
package common.data.db;

import common.YosException;
import common.data.Row;
import common.data.Rows;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * MariaDB access with the url, user and password of db.properties on the class path.
 */
public class DBConnect {
	private static final Properties properties = new Properties();

	static {
		try (InputStream inputStream = DBConnect.class.getResourceAsStream("/db.properties")) {
			properties.load(inputStream);
		} catch (IOException e) {
			// When reading fails, class initialisation fails, and later uses of DBConnect get
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are 1-based, so params[0] binds the first ?. setObject lets the
			// driver choose the SQL type from the Java value.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	private Connection getConnection() throws SQLException {
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
				properties.getProperty("password"));
	}

	public Rows runSqlQuery(String sql, Object... params) throws YosException {
		try (Connection connection = getConnection();
				PreparedStatement statement = prepare(connection, sql, params);
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			Rows rows = new Rows();
			while (resultSet.next()) {
				Row row = new Row();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					// Keys are column labels, so an alias such as "as id" becomes the key. With
					// duplicate labels, the Row keeps the last column's value.
					row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new YosException(e.getMessage());
		}
	}

	public int runSqlUpdate(String sql, Object... params) throws YosException {
		try (Connection connection = getConnection();
				PreparedStatement statement = prepare(connection, sql, params)) {
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new YosException(e.getMessage());
		}
	}

	/**
	 * Each statement runs without parameters on its own auto-commit connection, so earlier
	 * statements stay applied if a later one throws.
	 */
	public void runSqlUpdate(ArrayList<String> sqls) throws YosException {
		for (String sql : sqls) {
			runSqlUpdate(sql);
		}
	}
}
