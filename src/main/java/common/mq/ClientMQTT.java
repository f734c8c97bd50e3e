package common.mq;

import common.YosException;
import common.data.Row;
import common.data.db.DBConnect;

import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT receiver: one client per sys_mq row, subscribed to every topic, handing each message
 * to MQMessage.
 */
public class ClientMQTT {
	/**
	 * sys_mqid to its connected client, for MQMessage.connectionLost to reconnect.
	 */
	public static HashMap<Long, MqttClient> connectionMap = new HashMap<>();

	public static void main(String[] args) throws YosException, MqttException {
		// If any server fails to connect, the loop ends and later rows stay unconnected.
		for (Row row : new DBConnect().runSqlQuery("select sys_mqid,serveruri from sys_mq")) {
			long sys_mqid = row.getLong("sys_mqid");
			// The client id stays the same for each sys_mq row, so the broker can match the kept
			// session on reconnect.
			MqttClient client = new MqttClient(row.getString("serveruri"), "sys_mq" + sys_mqid, new MemoryPersistence());
			client.setCallback(new MQMessage(sys_mqid));
			MqttConnectOptions options = new MqttConnectOptions();
			// The broker keeps the subscription across connectionLost's reconnect.
			options.setCleanSession(false);
			client.connect(options);
			// "#" matches every topic.
			client.subscribe("#");
			// Calling main again replaces these entries with new clients.
			connectionMap.put(sys_mqid, client);
		}
	}
}
