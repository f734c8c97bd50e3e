/*
 * Holds query rows and reshapes them: field names from the first row, value lists per row, a
 * fastjson array, groups keyed by one column's text, or one column as strings.
 */
package common.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

public class Rows extends ArrayList<Row> {
	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public ArrayList<String> getFieldList() {
		// Only the first row's keys count, so toListList drops any key that appears only in later
		// rows and yields null for keys a later row lacks.
		return isEmpty() ? new ArrayList<>() : new ArrayList<>(get(0).keySet());
	}

	public ArrayList<ArrayList<Object>> toListList() {
		ArrayList<String> fieldlist = getFieldList();
		ArrayList<ArrayList<Object>> listlist = new ArrayList<>();
		for (Row row : this) {
			ArrayList<Object> list = new ArrayList<>();
			for (String fieldname : fieldlist) {
				list.add(row.get(fieldname));
			}
			listlist.add(list);
		}
		return listlist;
	}

	public JSONArray toJsonArray() {
		return (JSONArray) JSON.toJSON(this);
	}

	public RowsMap toRowsMap(String key) {
		RowsMap rowsMap = new RowsMap();
		for (Row row : this) {
			// A row whose key is null or absent is grouped under "", because Row.getString maps
			// null to "".
			rowsMap.computeIfAbsent(row.getString(key), k -> new Rows()).add(row);
		}
		return rowsMap;
	}

	public ArrayList<String> toArrayList(String key) {
		ArrayList<String> list = new ArrayList<>();
		for (Row row : this) {
			list.add(row.getString(key));
		}
		return list;
	}
}
