package common.data.db;

import beans.parameter.Parameter;

import common.YosException;
import common.data.Row;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBException;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;

/**
 * Writes device data to the InfluxDB server and database of the parameters influxdb_url and
 * influxdb_database.
 */
public class InfluxDBConnect {
	/**
	 * One point in the measurement named by the product id, tagged siteid and w_deviceid, with each
	 * dataRow entry as a field of its datatype. An empty dataRow writes nothing.
	 */
	public static void runSqlUpdate(String siteid, long w_productid, long w_deviceid, Row dataRow,
			HashMap<String, String> column_type, long ts) throws YosException {
		if (dataRow.isEmpty()) {
			return;
		}
		// ts is in epoch milliseconds.
		Point.Builder builder = Point.measurement(String.valueOf(w_productid)).time(ts, TimeUnit.MILLISECONDS)
				.tag("siteid", siteid).tag("w_deviceid", String.valueOf(w_deviceid));
		for (String key : dataRow.keySet()) {
			String value = dataRow.getString(key);
			// Every dataRow key needs a column_type entry; otherwise get returns null and
			// toLowerCase throws.
			switch (column_type.get(key).toLowerCase()) {
				case "smallint":
				case "int":
				case "bigint":
					// Integer types become long fields, so a value like "21.5" throws
					// NumberFormatException here.
					builder.addField(key, Long.parseLong(value));
					break;
				case "decimal":
				case "double":
					builder.addField(key, Double.parseDouble(value));
					break;
				case "boolean":
					builder.addField(key, dataRow.getBoolean(key));
					break;
				default:
					// Unknown types are written as their string form.
					builder.addField(key, value);
					break;
			}
		}
		// Each write opens a new client and reads both parameters again; the try closes the
		// client.
		try (InfluxDB influxDB = InfluxDBFactory.connect(Parameter.get("influxdb_url"))) {
			influxDB.setDatabase(Parameter.get("influxdb_database"));
			influxDB.write(builder.build());
		} catch (InfluxDBException e) {
			throw new YosException(e.getMessage());
		}
	}
}
