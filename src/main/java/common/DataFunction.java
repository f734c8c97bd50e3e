/*
 * Loads a named SQL function definition from sys_datafunction, builds either this class or a
 * subclass from the function package, and runs its stored SQL as an update or a query. The static
 * get overloads look up the row and call init reflectively. init reads the row's settings and its
 * sys_datafunction_params rows, and copies matching values into @Param fields. Callers may then
 * add parameters with addParameter before calling action or getList. Both of those call getSQL,
 * which substitutes $name$ placeholders and controller placeholders and adds a MySQL limit clause
 * to paged queries.
 */
package common;

import common.data.QuerySQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class DataFunction {
	public Controller controller;
	public DBConnect dbConnect;
	public String functionname;
	public String type;
	public String datakey;
	/**
	 * Stored SQL text with placeholders; getSQL works on a local copy, and an empty value makes
	 * action and getList skip the database.
	 */
	private String sqlstr;

	/**
	 * Read from the function's row; when true, query SQL gets paging added in getSQL.
	 */
	private boolean queryforpage;
	/**
	 * Used only by the paging rewrite in getSQL; with these values it yields limit 0,20.
	 */
	private int pageNumber = 1;
	private int pageSize = 20;

	public String ownertable = "";
	public Long ownerid = 0L;

	private java.util.HashMap<String, java.lang.reflect.Field> classfieldMap = new java.util.HashMap<>();
	/**
	 * Parameters configured in sys_datafunction_params; a key with a non-empty value here cannot
	 * be overridden by addParameter.
	 */
	private java.util.HashMap<String, Object> sys_parametermap = new java.util.HashMap<>();
	/**
	 * Scalar values that getSQL substitutes as quoted literals; starts out holding the configured
	 * parameters.
	 */
	private java.util.HashMap<String, Object> parametermap = new java.util.HashMap<>();
	/**
	 * List or array values from addParameter, which getSQL substitutes as parenthesised lists.
	 */
	private java.util.HashMap<String, String[]> parametermap_array = new java.util.HashMap<>();

	/**
	 * Delegates to the two-argument form, then records the owner table and id; the assignment
	 * fails if the lookup returned null.
	 */
	public static DataFunction get(Controller controller, String functionname, String ownertable, Long ownerid)
			throws YosException {
		DataFunction dataFunction = DataFunction.get(controller, functionname);
		dataFunction.ownertable = ownertable;
		dataFunction.ownerid = ownerid;
		return dataFunction;
	}

	/**
	 * Attaches the controller only after init, which lets getSQL fill the :userid style
	 * placeholders from it.
	 */
	public static DataFunction get(Controller controller, String functionname) throws YosException {
		DataFunction dataFunction = DataFunction.get(controller.dbConnect, functionname);
		dataFunction.controller = controller;
		return dataFunction;
	}

	public static DataFunction get(DBConnect dbConnect, String functionname, String ownertable, Long ownerid)
			throws YosException {
		DataFunction dataFunction = DataFunction.get(dbConnect, functionname);
		dataFunction.ownertable = ownertable;
		dataFunction.ownerid = ownerid;
		return dataFunction;
	}

	/**
	 * Returns null when no sys_datafunction row matches. An empty classname gives a plain
	 * DataFunction; otherwise the class is function.<classname>, which needs a no-argument
	 * constructor. init is looked up as a public method, so a subclass override runs, and any
	 * reflection or init failure is rethrown as a YosException carrying only the message.
	 */
	public static DataFunction get(DBConnect dbConnect, String functionname) throws YosException {
		DataFunction dataFunction = null;

		QuerySQL querySQL = SQLFactory.createQuerySQL(dbConnect, "sys_datafunction");
		querySQL.setWhere("functionname", functionname);
		Rows rows = querySQL.query();
		if (rows.isNotEmpty()) {
			String classname = rows.get(0).getString("classname");
			try {
				Class<?> clz = null;
				if (classname.equals("")) {
					clz = Class.forName("common.DataFunction");
				} else {
					clz = Class.forName("function." + classname);
				}
				Constructor<?> constructor = clz.getDeclaredConstructor();
				dataFunction = (DataFunction) constructor.newInstance();
				dataFunction.getClass().getMethod("init", DBConnect.class, Row.class).invoke(dataFunction, dbConnect,
						rows.get(0));
			} catch (Exception e) {
				e.printStackTrace();
				throw new YosException(e.getMessage());
			}
		}

		return dataFunction;
	}

	/**
	 * Sets controller before delegating, so it is already available while init runs.
	 */
	public void init(Controller controller, Row sys_datafunctionRow) throws YosException {
		this.controller = controller;
		this.init(controller.dbConnect, sys_datafunctionRow);
	}

	/**
	 * Must run before getSQL, action or getList, since it sets sqlstr, type and datakey, which
	 * they dereference.
	 */
	public void init(DBConnect dbConnect, Row sys_datafunctionRow) throws YosException {

		// getDeclaredFields sees only fields declared on the runtime class, so @Param fields of a
		// superclass are not registered.
		java.lang.reflect.Field[] fields = this.getClass().getDeclaredFields();

		for (java.lang.reflect.Field field : fields) {
			if (field.isAnnotationPresent(common.annotation.Param.class)) {
				classfieldMap.put(field.getAnnotation(common.annotation.Param.class).paramname(), field);
			}
		}

		this.dbConnect = dbConnect;
		functionname = sys_datafunctionRow.getString("functionname");
		type = sys_datafunctionRow.getString("type");
		datakey = sys_datafunctionRow.getString("datakey");
		sqlstr = sys_datafunctionRow.getString("sqlstr");
		queryforpage = sys_datafunctionRow.getBoolean("queryforpage");

		// Marks the function as used the first time it is initialised.
		if (!sys_datafunctionRow.getBoolean("isused")) {
			dbConnect.runSqlUpdate("update sys_datafunction set isused=1 where functionname='" + escapeSql(this.functionname) + "'");
		}

		Rows param_rows = dbConnect.runSqlQuery(
				"select param,value from sys_datafunction_params where sys_datafunctionid=" + sys_datafunctionRow.getLong("sys_datafunctionid"));
		for (Row param_row : param_rows) {
			String key = param_row.getString("param");
			String value = param_row.getString("value");
			sys_parametermap.put(key, value);
			// Stored in both maps: sys_parametermap guards against later overrides, and
			// parametermap feeds substitution.
			parametermap.put(key, value);

			try {
				if(classfieldMap.containsKey(key)) {
					java.lang.reflect.Field field=classfieldMap.get(key);
					field.setAccessible(true);
					// Conversion goes by the field's simple type name, so only String and the
					// Integer, Long, Double and Boolean wrappers are set; primitive fields hit
					// default and stay untouched. A value that fails to convert is dropped by the
					// empty catch, leaving the field as it was. Boolean accepts true, 1 or Y in
					// any case, e.g. "y" gives true and "0" gives false.
					switch (field.getType().getSimpleName()) {
						case "String":
							field.set(this, value);
							break;
						case "Integer":
							field.set(this, Integer.parseInt(value));
							break;
						case "Long":
							field.set(this, Long.parseLong(value));
							break;
						case "Double":
							field.set(this, Double.parseDouble(value));
							break;
						case "Boolean":
							field.set(this, value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("Y"));
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {

			}
		}

	}

	// escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Runs the substituted SQL as an update and returns its affected-row count, or returns 0
	 * without touching the database when no SQL is stored.
	 */
	public int action() throws YosException {
		if (!sqlstr.equals("")) {
			return dbConnect.runSqlUpdate(getSQL());
		} else
			return 0;
	}

	/**
	 * getSQL builds the SQL from the stored text on every call and leaves the field sqlstr as it
	 * is, so repeated calls give the same SQL.
	 */
	public String getSQL() throws YosException {
		String sqlstr = this.sqlstr;
		if (!sqlstr.equals("")) {

			// Each key k replaces every $k$ with the escaped value in single quotes, e.g. O'Neil
			// becomes 'O''Neil'. A value whose text is null becomes unquoted NULL. Numbers are
			// quoted too, as their String.valueOf text.
			for (String parameter : parametermap.keySet()) {
				String value = String.valueOf(parametermap.get(parameter));
				String key = "$" + parameter + "$";
				if (value == null || "null".equalsIgnoreCase(value)) {
					sqlstr = sqlstr.replace(key, "NULL");
				} else {
					sqlstr = sqlstr.replace(key, "'" + escapeSql(value) + "'");
				}
			}

			// Array values become a bracketed list, e.g. [1, null, x] gives ('1',NULL,'x'); an
			// empty or null array gives ('') so an IN clause stays valid SQL.
			for (String parameter : parametermap_array.keySet()) {
				String sqlkey = "$" + parameter + "$";
				String[] values = parametermap_array.get(parameter);
				if (values == null || values.length == 0) {
					sqlstr = sqlstr.replace(sqlkey, "('')");
					continue;
				}
				StringBuilder instr = new StringBuilder();
				for (String value : values) {
					if (instr.toString().equals("")) {
						if (String.valueOf(value).equalsIgnoreCase("null")) {
							instr = new StringBuilder("NULL");
						} else {
							instr = new StringBuilder("'" + escapeSql(value) + "'");
						}
					} else {
						if (String.valueOf(value).equalsIgnoreCase("null")) {
							instr.append(",NULL");
						} else {
							instr.append(",'").append(escapeSql(value)).append("'");
						}
					}
				}

				sqlstr = sqlstr.replace(sqlkey, "(" + instr + ")");
			}

			// Controller placeholders are matched case-insensitively and always inserted quoted;
			// without a controller they are left in the SQL as written.
			if (controller != null) {
				sqlstr = sqlstr.replaceAll("(?i):sys_enterpriseid", "'" + controller.sys_enterpriseid + "'");
				sqlstr = sqlstr.replaceAll("(?i):userid", "'" + controller.userid + "'");
				sqlstr = sqlstr.replaceAll("(?i):hrid", "'" + controller.hrid + "'");
				sqlstr = sqlstr.replaceAll("(?i):departmentid", "'" + controller.departmentid + "'");
				sqlstr = sqlstr.replaceAll("(?i):siteid", "'" + controller.siteid + "'");
			}

			// Both branches add the same paging, so paging applies to every datakey except
			// sqliteCache, and only for type query with queryforpage set. It prefixes the first
			// select with SQL_CALC_FOUND_ROWS plus pageNumber and pageSize columns, and appends
			// limit (pageNumber-1)*pageSize,pageSize; for example, page 3 of 20 gives limit 40,20.
			if (datakey.equals("") || datakey.equalsIgnoreCase("default")) {
				if (type.equals("query")) {
					if (queryforpage) {
						sqlstr = sqlstr.replaceFirst("(?i)select",
								"select SQL_CALC_FOUND_ROWS " + pageNumber + " as pageNumber," + pageSize + " as pageSize,");

						sqlstr = sqlstr + " limit " + ((pageNumber - 1) * pageSize) + "," + pageSize;
					}
				}
			} else if (!datakey.equalsIgnoreCase("sqliteCache")) {
				if (type.equals("query")) {
					if (queryforpage) {
						sqlstr = sqlstr.replaceFirst("(?i)select",
								"select SQL_CALC_FOUND_ROWS " + pageNumber + " as pageNumber," + pageSize + " as pageSize,");

						sqlstr = sqlstr + " limit " + ((pageNumber - 1) * pageSize) + "," + pageSize;
					}
				}
			}

			return sqlstr;
		}
		return sqlstr;
	}

	/**
	 * Runs the substituted SQL as a query; with no stored SQL it returns an empty Rows.
	 */
	public Rows getList() throws YosException {
		if (!sqlstr.equals("")) {
			return dbConnect.runSqlQuery(getSQL());
		} else
			return new Rows();
	}


	@SuppressWarnings("unchecked")
	public void addParameter(String key, Object value) {
		if (sys_parametermap.getOrDefault(key,"").equals("")) {
			if (value instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) value;
				String[] values = new String[list.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = list.get(i).toString();
				}
				parametermap_array.put(key, values);
			} else if (value.getClass().isArray()) {
				Object[] Objectarray = (Object[]) value;
				String[] values = new String[Objectarray.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = Objectarray[i].toString();
				}
				parametermap_array.put(key, values);
			} else {
				parametermap.put(key, value);
			}

			try {
				if(classfieldMap.containsKey(key)) {
					java.lang.reflect.Field field=classfieldMap.get(key);
					field.setAccessible(true);
					switch (field.getType().getSimpleName()) {
						case "String":
							field.set(this, value.toString());
							break;
						case "Integer":
							field.set(this, Integer.parseInt(value.toString()));
							break;
						case "Long":
							field.set(this, Long.parseLong(value.toString()));
							break;
						case "Double":
							field.set(this, Double.parseDouble(value.toString()));
							break;
						case "Boolean":
							field.set(this, value.toString().equalsIgnoreCase("true") || value.toString().equals("1") || value.toString().equalsIgnoreCase("Y"));
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Scalar values take precedence over array values of the same key; returns null when neither
	 * map has it.
	 */
	public Object getParamValue(String param) {
		if (parametermap.containsKey(param)) {
			return parametermap.get(param);
		} else if (parametermap_array.containsKey(param)) {
			return parametermap_array.get(param);
		}
		return null;
	}
}
