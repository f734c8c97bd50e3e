/*
 * End-to-end tests of MQTT message handling. ClientMQTT connects to a broker on localhost:1883,
 * and MQMessage is expected to update parameter last values, daily topic statistics, the topic
 * log, function queue rows and an InfluxDB measurement. Fixtures use site 'mqtest', devices 9101
 * and 9102 and topics under mqtest/. They are removed before and after the whole class, and the
 * tests need the database, broker and InfluxDB running.
 */
package common.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.data.db.DBConnect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MQMessageTest {
	private static final DBConnect dbConnect = new DBConnect();

	@BeforeAll
	static void addDevices() throws Exception {
		// Running cleanUp first clears leftovers from an aborted run.
		cleanUp();
		// Device 9101 uses protocol 1 with isfeedback 1 under product 91. Device 9102 points to
		// protocol 9102, which only protocolJarTurnsPayloadIntoData inserts.
		dbConnect.runSqlUpdate("insert into w_device (w_deviceid,siteid,w_productid,sys_msgprotocolid,serialnumber,isfeedback) values "
				+ "(9101,'mqtest',91,1,'SN9101',1),(9102,'mqtest',92,9102,'SN9102',0)");
		dbConnect.runSqlUpdate("insert into w_device_topics (siteid,w_deviceid,topic) values "
				+ "('mqtest',9101,'mqtest/9101/data'),('mqtest',9102,'mqtest/9102/data')");
		// temp and status belong to 9101 and level to 9102. Their datatypes decide how values are
		// stored, and status alone has rwtype 1.
		dbConnect.runSqlUpdate("insert into w_dataparam (siteid,ownertable,ownerid,param,datatype,rwtype) values "
				+ "('mqtest','w_device',9101,'temp','decimal',2),('mqtest','w_device',9101,'status','int',1),"
				+ "('mqtest','w_device',9102,'level','int',2)");
		// The published messages are expected to mark these rows received, matched by msgid.
		dbConnect.runSqlUpdate("insert into w_function_queue (msgid) values ('mqtest1'),('mqtest2')");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		for (String table : List.of("w_device", "w_device_topics", "w_dataparam")) {
			dbConnect.runSqlUpdate("delete from " + table + " where siteid='mqtest'");
		}
		for (String table : List.of("w_device_topics_log", "w_topics_statistics")) {
			dbConnect.runSqlUpdate("delete from " + table + " where topic like 'mqtest/%'");
		}
		dbConnect.runSqlUpdate("delete from w_function_queue where msgid like 'mqtest%'");
		dbConnect.runSqlUpdate("delete from sys_msgprotocol where sys_msgprotocolid=9102");
		// Disconnects the clients ClientMQTT.main connected, so none stays attached to the broker
		// after the class.
		for (MqttClient client : ClientMQTT.connectionMap.values()) {
			if (client.isConnected()) {
				client.disconnect();
			}
		}
	}

	private static String value(String sql) throws Exception {
		return dbConnect.runSqlQuery(sql).get(0).getString("value");
	}

	private static String lastvalue(String param) throws Exception {
		// Joins lastvalue and lastvaluetime as "value@time", for example "21.5@1700000000000", so
		// one string checks both. A null becomes empty text.
		return value("select concat(ifnull(lastvalue,''),'@',ifnull(lastvaluetime,'')) as value from w_dataparam where siteid='mqtest' and param='" + param + "'");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), because the broker delivers messages
		// to the client's callback thread asynchronously. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	void storesPublishedMessages() throws Exception {
		// Connects one client per sys_mq row. The test later relies on a row with sys_mqid 1.
		ClientMQTT.main(new String[0]);
		MqttClient publisher = new MqttClient("tcp://localhost:1883", "mqtest-publisher", new MemoryPersistence());
		publisher.connect();
		// A QoS 1 data message carrying ts, the d map of parameter values, and msgid.
		publisher.publish("mqtest/9101/data", "{\"ts\":1700000000000,\"d\":{\"temp\":21.5,\"status\":1},\"msgid\":\"mqtest1\"}".getBytes(StandardCharsets.UTF_8), 1, false);
		// A message on a rec topic with only ts and msgid.
		publisher.publish("mqtest/9101/rec", "{\"ts\":1700000000001,\"msgid\":\"mqtest2\"}".getBytes(StandardCharsets.UTF_8), 1, false);

		// Both queue rows must be received, with receivetime set to each message's ts:
		// 1700000000000 + 1700000000001 = 3400000000001.
		waitFor(() -> value("select sum(receivetime) as value from w_function_queue where msgid like 'mqtest%' and isreceive=1").equals("3400000000001"));
		waitFor(() -> lastvalue("temp").equals("21.5@1700000000000"));
		// status, an int parameter, is stored as 1 with the same ts.
		assertEquals("1@1700000000000", lastvalue("status"));
		// Today's statistics row for the data topic counts that single message.
		assertEquals("1", value("select times as value from w_topics_statistics where topic='mqtest/9101/data' and `date`=curdate()"));
		// The raw JSON payload is expected as the log content.
		assertTrue(value("select content as value from w_device_topics_log where topic='mqtest/9101/data'").contains("\"temp\":21.5"));
		try (InfluxDB influxDB = InfluxDBFactory.connect("http://localhost:8086")) {
			// The point is expected in measurement "91", the product id, in database "yos", with
			// the columns time, siteid, temp and w_deviceid. The expected values hold temp but no
			// status.
			assertEquals(List.of(List.of("2023-11-14T22:13:20Z", "mqtest", 21.5, "9101")),
					influxDB.query(new Query("select * from \"91\" where time=1700000000000ms", "yos")).getResults().get(0).getSeries().get(0).getValues());
		}

		// connectionLost reconnects the stored client, and the broker kept its subscription.
		MqttClient client = ClientMQTT.connectionMap.get(1L);
		// Disconnecting by hand sets up the lost connection before the callback is invoked
		// directly.
		client.disconnect();
		new MQMessage(1).connectionLost(new Exception("test"));
		waitFor(client::isConnected);
		// A payload without msgid must still update temp.
		publisher.publish("mqtest/9101/data", "{\"ts\":1700000000002,\"d\":{\"temp\":22}}".getBytes(StandardCharsets.UTF_8), 1, false);
		waitFor(() -> lastvalue("temp").equals("22@1700000000002"));
		publisher.disconnect();
	}

	@Test
	void logKeepsNewestRowsPerTopic() throws Exception {
		MQMessage mqMessage = new MQMessage(1);
		// Twelve raw, non-JSON payloads on one topic, handled synchronously without a broker.
		for (int i = 1; i <= 12; i++) {
			mqMessage.messageArrived("mqtest/log", new MqttMessage(("m" + i).getBytes(StandardCharsets.UTF_8)));
		}
		// Only the ten newest log rows remain, m3 to m12, while the statistics count all twelve.
		assertEquals("m3,m4,m5,m6,m7,m8,m9,m10,m11,m12", value("select group_concat(content order by w_device_topics_logid) as value from w_device_topics_log where topic='mqtest/log'"));
		assertEquals("12", value("select times as value from w_topics_statistics where topic='mqtest/log'"));
	}

	@Test
	void protocolJarTurnsPayloadIntoData(@TempDir Path folder) throws Exception {
		// Compiles a MsgProtocol class whose receive splits "name=value" and adds one MQData with
		// a fixed ts.
		Path source = folder.resolve("MsgProtocol.java");
		Files.writeString(source, "public class MsgProtocol {\n"
				+ "	public common.mq.MQDatas receive(String topic, byte[] payload, common.mq.MQDatas mqDatas) {\n"
				+ "		String[] pair = new String(payload).split(\"=\");\n"
				+ "		mqDatas.createMQData(1700000000003L).put(pair[0], pair[1]);\n"
				+ "		return mqDatas;\n"
				+ "	}\n"
				+ "}\n");
		// Zero means compilation succeeded. The test class path lets the source resolve
		// common.mq.MQDatas.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.toString()));
		Path jar = folder.resolve("protocol.jar");
		try (JarOutputStream jarOutputStream = new JarOutputStream(Files.newOutputStream(jar))) {
			// The class sits at the jar root, in the default package.
			jarOutputStream.putNextEntry(new ZipEntry("MsgProtocol.class"));
			jarOutputStream.write(Files.readAllBytes(folder.resolve("MsgProtocol.class")));
		}
		// Registers protocol 9102, which device 9102 refers to, pointing at this jar.
		dbConnect.runSqlUpdate("insert into sys_msgprotocol (sys_msgprotocolid,protocoltype,issystem,jarpath) values (9102,'mqtt',0,?)", jar.toString());

		new MQMessage(1).messageArrived("mqtest/9102/data", new MqttMessage("level=3".getBytes(StandardCharsets.UTF_8)));
		// "level=3" becomes value 3 with the ts the jar assigned.
		assertEquals("3@1700000000003", lastvalue("level"));
		// The jar is not held open once the message is handled.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Scans /proc/self/fd, the process's open file descriptors, so this check only works
			// on Linux.
			assertNotEquals(jar.toRealPath().toString(), fd.getCanonicalPath());
		}
	}

	@Test
	void deviceMessageStatus() throws Exception {
		// An unknown device id fails the check.
		assertFalse(MQMessage.deviceMSGStatusCheck(9199, "token"));
		// Initialising by serial number lets the first check for device 9102 pass, and a second
		// check fails.
		MQMessage.deviceMsgStatusInit("SN9102");
		assertTrue(MQMessage.deviceMSGStatusCheck(9102, "token"));
		assertFalse(MQMessage.deviceMSGStatusCheck(9102, "token"));
		// Initialising again, this time by device id, allows one more passing check.
		MQMessage.deviceMsgStatusInit(9102);
		assertTrue(MQMessage.deviceMSGStatusCheck(9102, "token"));
	}
}
