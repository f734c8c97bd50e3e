package common.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest data of each device of each product. No event rules are held in this source.
 */
public class EventValidate {
	/**
	 * Concurrent maps at both levels let computeIfAbsent and put run from several callbacks at
	 * once.
	 */
	private static final Map<Long, Map<Long, MQDatas.MQData>> latestdata = new ConcurrentHashMap<>();

	public static void put(long w_productid, long w_deviceid, MQDatas.MQData mqData) {
		// Only the latest data per device is kept; a newer put replaces it.
		latestdata.computeIfAbsent(w_productid, k -> new ConcurrentHashMap<>()).put(w_deviceid, mqData);
	}
}
