/*
 * Processes the MQTT messages of one queue connection. On each arrival it can log the payload and
 * trim that log per topic, and it always counts the message in a per-topic daily statistics row.
 * It then routes by topic suffix. "data" payloads are parsed for every active device bound to the
 * topic, either from the built-in JSON format or by a MsgProtocol class loaded from the protocol's
 * jar, and handed to messageSave. "rec" payloads mark queued function messages as received. The
 * static devicemsgstatus lists, filled by deviceMSGStatusCheck and emptied by deviceMsgStatusInit,
 * track which tokens a device has already seen.
 */
package common.mq;

import beans.parameter.Parameter;

import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.InfluxDBConnect;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQMessage  implements MqttCallback, YosLogger
{
	/**
	 * @param sys_mqid:消息队列id
	 */
	public MQMessage(long sys_mqid)
	{
		this.sys_mqid=sys_mqid;
	}
	/**
	 * Key into ClientMQTT.connectionMap, used by connectionLost to find the client to reconnect;
	 * it also prefixes the log lines.
	 */
	long sys_mqid;
	/**
	 * Shared by all instances: for each topic, the day of month for which the statistics row was
	 * last ensured. This lets the insert run once per topic per day instead of on every message.
	 */
	private static ConcurrentHashMap<String,Integer> topicsdaymap=new ConcurrentHashMap<>();
	/**
	 * 功    能：订阅消息处理
	 * @param topic：主题
	 * @param mqttMessage：消息内容
	 */
	public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception
	{
		BaseClass baseClass= new BaseClass();
		//topic日志记录
		if(Parameter.get("system_topic_log").equalsIgnoreCase("true"))
		{
			// A log row is written only when system_topic_log equals "true", ignoring case.
			InsertSQL rowInsert=SQLFactory.createInsertSQL(baseClass.dbConnect,"w_device_topics_log");
			rowInsert.setValue("w_device_topics_logid",baseClass.createTableID("w_device_topics_log"));
			rowInsert.setValue("topic", topic);
			rowInsert.setValue("content",new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
			rowInsert.setDateValue("createdate");
			rowInsert.insert();
			
			long topics_log_savecount;
			try
			{
				topics_log_savecount=Long.parseLong(Parameter.get("topics_log_savecount"));
			}catch(Exception e)
			{
				e.printStackTrace();
				// A missing or non-numeric topics_log_savecount falls back to keeping 10 rows.
				topics_log_savecount=10;
			}
			// Deletes the topic's rows that are not among its highest ids. With a count of 10, the
			// 11th-highest id and everything below it are removed.
			baseClass.dbConnect.runSqlUpdate("delete t1 from w_device_topics_log t1 \n"+
					"left join (select w_device_topics_logid from w_device_topics_log where topic='"+ sqlEscape(topic)+"' order by w_device_topics_logid desc limit "+topics_log_savecount+") t2 on t1.w_device_topics_logid=t2.w_device_topics_logid\n"+
					"where t1.topic='"+ sqlEscape(topic)+"' and t2.w_device_topics_logid is null");
		}
		//topic统计功能
		int day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// A topic not seen yet, or last seen on another day of month, triggers the insert.
		if(!topicsdaymap.containsKey(topic)||topicsdaymap.get(topic)!=day)
		{
			InsertSQL rowInsert=SQLFactory.createInsertSQL(baseClass.dbConnect,"w_topics_statistics");
			rowInsert.setValue("w_topics_statisticsid",baseClass.createTableID("w_topics_statistics"));
			rowInsert.setValue("times",0);
			rowInsert.setValue("topic", topic);
			rowInsert.setDateValue("`date`");
			rowInsert.setDateValue("lasttime");
			// The not-exists guard stops a second row for the same topic and date, e.g. when the
			// map is empty again after a restart.
			rowInsert.setWhere("not exists(select *from w_topics_statistics where topic='"+sqlEscape(topic)+"' and `date`='"+BaseClass.getDate_Str()+"')");
			rowInsert.insert();
			topicsdaymap.put(topic, day);
		}
		// Runs for every message, after the day's row has been ensured, so each arrival adds
		// exactly one to times.
		baseClass.dbConnect.runSqlUpdate("update w_topics_statistics set times=times+1,lasttime=now() where topic='"+sqlEscape(topic)+"' and `date`='"+BaseClass.getDate_Str()+"'");
		//智能设备消息处理
		if(topic.endsWith("data"))
		{
			try
			{
				// A single topic can map to several active devices, and each one gets the payload
				// processed separately.
				Rows w_deviceRows=baseClass.dbConnect.runSqlQuery("select t1.siteid,t1.w_deviceid,t2.w_productid,t2.isfeedback,t3.issystem,t3.jarpath "
						+ "from w_device_topics t1 "
						+ "inner join w_device t2 on t1.siteid=t2.siteid and t1.w_deviceid=t2.w_deviceid "
						+ "inner join sys_msgprotocol t3 on t2.sys_msgprotocolid=t3.sys_msgprotocolid and t3.protocoltype='mqtt' "
						+ "where t2.isused=1 and t1.topic='"+sqlEscape(topic)+"'");
				for(Row w_deviceRow:w_deviceRows)
				{
					MQDatas mqDatas;
					String siteid = w_deviceRow.getString("siteid");
					long w_deviceid=w_deviceRow.getLong("w_deviceid");
					long w_productid=w_deviceRow.getLong("w_productid");
					boolean isfeedback = w_deviceRow.getBoolean("isfeedback");
					boolean issystem=w_deviceRow.getBoolean("issystem");
					// Built-in format: a JSON object with "ts" (timestamp), "d" (parameter map)
					// and an optional "msgid".
					if(issystem)
					{
						mqDatas=new MQDatas();
						String message=new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
						JSONObject dataObject=JSONObject.parseObject(message);
						MQDatas.MQData mqData=mqDatas.createMQData(dataObject.getLong("ts"));
						JSONObject data=dataObject.getJSONObject("d");
						for( String key:data.keySet())
						{
							mqData.put(key, data.get(key));
						}
						//设备控制反馈
						if(isfeedback&&dataObject.containsKey("msgid"))
						{
							// The isreceive=0 condition means only the first acknowledgement for a
							// msgid records its time.
							baseClass.dbConnect.runSqlUpdate("update w_function_queue set isreceive=1,receivetime='"+sqlEscape(dataObject.getString("ts"))+"' where msgid='"+sqlEscape(dataObject.getString("msgid"))+"' and isreceive=0");
						}
					}else
					{
						String jarpath=w_deviceRow.getString("jarpath");
						if (System.getProperty("os.name").contains("Windows"))
							jarpath="file:/"+jarpath;
						else
							jarpath="file://"+jarpath;
						// Jar包中实现接口类名必须命名为MsgProtocol
						try(URLClassLoader classLoader=new URLClassLoader(new URL[] { new URL(jarpath) },getClass().getClassLoader()))
						{
							Class<?> MsgProtocol =Class.forName("MsgProtocol",true,classLoader);
							Object instance = MsgProtocol.newInstance();
							// 获取Jar包中的接口方法
							Method method = MsgProtocol.getDeclaredMethod("receive", String.class,byte[].class,MQDatas.class);
							mqDatas=(MQDatas) method.invoke(instance, topic,mqttMessage.getPayload(),new MQDatas());
						}
					}
					if(mqDatas.size()>0)
					{
						//存储
						messageSave(siteid,w_productid,w_deviceid,mqDatas);
					}
				}
			} catch (Exception e)
			{
				// Any failure, such as bad JSON or a missing jar, skips the remaining devices for
				// this message. The log and statistics rows are already written by then.
				e.printStackTrace();
			}
		}else if(topic.endsWith("rec"))
		{
			String recmsg=new String(mqttMessage.getPayload(), StandardCharsets.UTF_8);
			try
			{
				JSONObject object=JSONObject.parseObject(recmsg);
				if(object.containsKey("msgid"))
				{
					baseClass.dbConnect.runSqlUpdate("update w_function_queue set isreceive=1,receivetime='"+sqlEscape(object.getString("ts"))+"' where msgid='"+sqlEscape(object.getString("msgid"))+"' and isreceive=0");
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * 功    能：存储设备消息
	 * @param w_deviceid:设备id
	 * @param mqDatas:设备消息
	 */
	public void messageSave(String siteid,long w_productid,long w_deviceid,MQDatas mqDatas) throws YosException
	{
		BaseClass baseClass= new BaseClass();
		// Parameters with rwtype=2, keyed by name with their datatype, are the ones written to
		// InfluxDB. Every parameter of the device gets its lastvalue updated.
		RowsMap w_dataparamList_save=baseClass.dbConnect.runSqlQuery("select param,datatype from w_dataparam where siteid='"+sqlEscape(siteid)+"' and ownertable='w_device' and ownerid="+w_deviceid+" and rwtype=2").toRowsMap("param");
		ArrayList<String> w_dataparamList_read=baseClass.dbConnect.runSqlQuery("select param from w_dataparam where siteid='"+sqlEscape(siteid)+"' and ownertable='w_device' and ownerid="+w_deviceid).toArrayList("param");
		for(MQDatas.MQData mqData:mqDatas)
		{
			ArrayList<String> sqlist=new ArrayList<>();
			Row dataRow = new Row();
			HashMap<String, String> column_type=new HashMap<>();
			for(String key:mqData.keySet())
			{
				Object value=mqData.get(key);
				if(w_dataparamList_save.containsKey(key))
				{
					String datatype=w_dataparamList_save.get(key).get(0).getString("datatype");
					dataRow.put(key, value);
					column_type.put(key, datatype);
				}
				//查询参数方法
				if(w_dataparamList_read.contains(key))
				{
					// One lastvalue update per known key, all run together as a batch after the
					// loop.
					sqlist.add("update w_dataparam set lastvalue='"+sqlEscape(String.valueOf(value))+"',lastvaluetime='"+sqlEscape(String.valueOf(mqData.getTs()))+"' where ownertable='w_device' and ownerid="+w_deviceid+" and param='"+sqlEscape(key)+"'");
				}
			}
			// Each data point goes to EventValidate before the database writes.
			EventValidate.put(w_productid,w_deviceid, mqData);
			baseClass.dbConnect.runSqlUpdate(sqlist);
			// Only the rwtype=2 keys are written, with their datatypes, at the data point's
			// timestamp.
			InfluxDBConnect.runSqlUpdate(siteid,w_productid,w_deviceid, dataRow,column_type,mqData.getTs());
			// Empties the device's token list after every stored data point, so
			// deviceMSGStatusCheck accepts old tokens again.
			deviceMsgStatusInit(w_deviceid);
		}
	}
	/**
	 * Per device, the tokens accepted since the last reset.
	 */
	private static ConcurrentHashMap<Long,ArrayList<String>> devicemsgstatus=new ConcurrentHashMap<>();
	public static void deviceMsgStatusInit(long w_deviceid)
	{
		devicemsgstatus.put(w_deviceid, new ArrayList<String>());
	}
	public static void  deviceMsgStatusInit(String serialnumber) throws YosException
	{
		// Does nothing when no device has this serial number; if several match, only the first is
		// reset.
		Rows rows=new DBConnect().runSqlQuery("select w_deviceid from w_device where serialnumber='"+sqlEscape(serialnumber)+"'");
		if(rows.isNotEmpty())
			devicemsgstatus.put(rows.get(0).getLong("w_deviceid"), new ArrayList<String>());
	}
	private static String sqlEscape(String value)
	{
		if(value==null)
			return null;
		// Backslashes are doubled first, then quotes, so "a'b" becomes "a''b" for embedding in a
		// quoted SQL literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * Returns true only the first time a token is seen since the last reset, and records it.
	 * Repeated tokens and devices with no list return false.
	 */
	public static boolean deviceMSGStatusCheck(long w_deviceid,String token)
	{
		if(devicemsgstatus.containsKey(w_deviceid))
		{
			if(devicemsgstatus.get(w_deviceid).contains(token))
				return false;
			else
			{
				devicemsgstatus.get(w_deviceid).add(token);
				return true;
			}
		}else
		{
			return false;
		}
	}
	@Override
	public void connectionLost(Throwable throwable)
	{
		try
		{
			logger.error(sys_mqid + "连接已断，尝试重连！！！" + throwable.getMessage());
			// If reconnecting fails, the error is only logged; nothing retries.
			ClientMQTT.connectionMap.get(sys_mqid).reconnect();
		} catch (Exception e)
		{
			logger.error(sys_mqid + "重连失败，" + e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken)
	{
		System.out.println("This is deliveryComplete method----->" + iMqttDeliveryToken.isComplete());
	}
}
