package common.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The data of one device message: one MQData, param to value, per timestamp.
 */
public class MQDatas extends ArrayList<MQDatas.MQData> {
	/**
	 * Appends the new entry and returns it so the caller can fill it in.
	 */
	public MQData createMQData(long ts) {
		MQData mqData = new MQData(ts);
		add(mqData);
		return mqData;
	}

	public static class MQData extends LinkedHashMap<String, Object> {
		/**
		 * Fixed at creation; only the param values change afterwards.
		 */
		private final long ts;

		public MQData(long ts) {
			this.ts = ts;
		}

		public long getTs() {
			return ts;
		}
	}
}
