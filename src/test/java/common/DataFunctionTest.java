/*
 * Integration test of DataFunction against the live database. It seeds a paged query function and
 * an update function under fixed ids 9001 and 9002, plus one stored parameter for the query. It
 * then checks how caller parameters, stored parameters, Controller ids and paging appear in the
 * generated SQL and the results. Rows with those ids are deleted before and after each test.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import common.data.Row;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataFunctionTest {
	private final DBConnect dbConnect = new DBConnect();

	@BeforeEach
	void addFunctions() throws Exception {
		// Clearing first removes rows left behind by an aborted run, which could otherwise clash
		// with the fixed-id inserts.
		cleanUp();
		// The query covers each substitution: $name$ values, the five Controller ids, and
		// $list$-style values passed as a list, an empty list and a String array. The update uses
		// one $value$.
		dbConnect.runSqlUpdate("insert into sys_datafunction (sys_datafunctionid,functionname,type,sqlstr,queryforpage) values "
				+ "(9001,'test_rules','query',?,1),(9002,'test_action','update',?,0)",
				"select $fixed$ as fixed,$free$ as free,$nothing$ as nothing,:sys_enterpriseid as e,:userid as u,"
						+ ":hrid as h,:departmentid as d,:siteid as s from dual where 'a' in $list$ and '' in $empty$ and 'b' in $array$",
				"update sys_datafunction_params set value=$value$ where sys_datafunctionid=9001");
		// The test expects this stored value for fixed to win over the "other" passed through
		// addParameter.
		dbConnect.runSqlUpdate("insert into sys_datafunction_params (sys_datafunctionid,param,value) values (9001,'fixed','stored')");
	}

	@AfterEach
	void cleanUp() throws Exception {
		dbConnect.runSqlUpdate("delete from sys_datafunction where sys_datafunctionid in (9001,9002)");
		dbConnect.runSqlUpdate("delete from sys_datafunction_params where sys_datafunctionid in (9001,9002)");
	}

	@Test
	void substitutesParametersAndPages() throws Exception {
		Controller controller = new Controller();
		controller.sys_enterpriseid = 1;
		controller.userid = 2;
		controller.hrid = 3;
		controller.departmentid = 4;
		controller.siteid = "ow";
		DataFunction dataFunction = DataFunction.get(controller, "test_rules");
		dataFunction.addParameter("fixed", "other");
		dataFunction.addParameter("free", "x");
		dataFunction.addParameter("nothing", "null");
		dataFunction.addParameter("list", new ArrayList<>(List.of("a", "c")));
		dataFunction.addParameter("empty", new ArrayList<>());
		dataFunction.addParameter("array", new String[] { "b" });

		// The expected text shows strings quoted and "null" turned into NULL. Controller ids
		// appear quoted, and lists become quoted parenthesised lists, with an empty list as ('').
		// The default page 1 of size 20 becomes limit 0,20, with SQL_CALC_FOUND_ROWS and the page
		// columns put first.
		String sql = "select SQL_CALC_FOUND_ROWS 1 as pageNumber,20 as pageSize, 'stored' as fixed,'x' as free,NULL as nothing,"
				+ "'1' as e,'2' as u,'3' as h,'4' as d,'ow' as s from dual where 'a' in ('a','c') and '' in ('') and 'b' in ('b') limit 0,20";
		assertEquals(sql, dataFunction.getSQL());
		// A second call must return identical text, so building the SQL must leave nothing that
		// changes the next result.
		assertEquals(sql, dataFunction.getSQL());
		Row row = dataFunction.getList().get(0);
		assertEquals("stored", row.getString("fixed"));
		// The NULL column comes back as null, which Row.getString turns into "".
		assertEquals("", row.getString("nothing"));
	}

	@Test
	void actionRunsUpdate() throws Exception {
		DataFunction dataFunction = DataFunction.get(dbConnect, "test_action");
		dataFunction.addParameter("value", "changed");
		// Exactly one row changes: the seeded 9001 parameter row, which the next line reads back.
		assertEquals(1, dataFunction.action());
		assertEquals("changed", dbConnect.runSqlQuery("select value from sys_datafunction_params where sys_datafunctionid=9001").get(0).getString("value"));
		// An unknown function name gives null rather than an exception.
		assertNull(DataFunction.get(dbConnect, "no such function"));
	}
}
