package common.data;

import java.util.LinkedHashMap;

/**
 * One row of a query: column to value, in the order the query returned them.
 */
public class Row extends LinkedHashMap<String, Object> {
	public String getString(String key) {
		Object value = get(key);
		// Null becomes "", so callers never see null.
		return value == null ? "" : value.toString();
	}

	public long getLong(String key) {
		Object value = get(key);
		// Non-numeric text, including the "" that null becomes, makes parseLong throw
		// NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(getString(key));
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		// Any other text is false, and so is null.
		return getString(key).equals("1") || getString(key).equalsIgnoreCase("true");
	}
}
