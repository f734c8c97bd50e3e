/*
 * Runs the stored data function "userrequestcount" through DataFunction.get with site "ow". It
 * checks that the site reaches the SQL and that the request count of one seeded topic comes back.
 * The seeded topic and statistics rows are deleted after each test.
 */
package function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.DataFunction;
import common.data.Rows;
import common.data.db.DBConnect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class dfTest {
	private final DBConnect dbConnect = new DBConnect();

	@AfterEach
	void cleanUp() throws Exception {
		dbConnect.runSqlUpdate("delete from w_device_topics where topic='ow/dftest/data'");
		dbConnect.runSqlUpdate("delete from w_topics_statistics where topic='ow/dftest/data'");
	}

	@Test
	void userrequestcountUsesStoredSiteParameter() throws Exception {
		dbConnect.runSqlUpdate("insert into w_device_topics (siteid,w_deviceid,topic) values ('ow',0,'ow/dftest/data')");
		// The id is computed as max+1 inside the same statement, the same way
		// BaseClass.createTableID does it.
		dbConnect.runSqlUpdate("insert into w_topics_statistics (w_topics_statisticsid,topic,times,`date`) "
				+ "select ifnull(max(w_topics_statisticsid),0)+1,'ow/dftest/data',3,curdate() from w_topics_statistics");

		// The result is expected to be a df, and its paramtest field must hold the site passed in.
		df dataFunction = (df) DataFunction.get(dbConnect, "userrequestcount", "ow", 1L);
		assertEquals("ow", dataFunction.paramtest);
		assertTrue(dataFunction.getSQL().contains("t2.siteid='ow'"));
		Rows rows = dataFunction.getList();
		// The seeded count of 3 for today must appear as requestcount 3 for that topic.
		assertTrue(rows.toJsonArray().toJSONString().contains("{\"topic\":\"ow/dftest/data\",\"requestcount\":3}"));
	}
}
