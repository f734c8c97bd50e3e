/*
 * Round-trip tests of EasyExcelFactory. Rows or a JSON array are written to a workbook file, then
 * read back through a field list. Row 0 holds the titles and row 1 holds the data. Each test
 * deletes its file at the end.
 */
package common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import common.BaseClass.FieldType;
import common.data.db.DBConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class EasyExcelFactoryTest {
	/**
	 * The third name matches no exported column, so the tests also show how an absent column reads
	 * back.
	 */
	private final ArrayList<String> fieldlist = new ArrayList<>(List.of("amount", "price", "missing"));

	@Test
	void exportsRowsAndReadsThemBack() throws Exception {
		Rows rows = new DBConnect().runSqlQuery("select 7 as amount,2.5 as price");
		EasyExcelFactory export = new EasyExcelFactory("rows");
		HashMap<String, String> titlemap = new HashMap<>();
		titlemap.put("amount", "数量");
		export.write("sheet", rows, titlemap);
		File file = export.getFile();

		Rows titles = new EasyExcelFactory("titles", file).read(fieldlist, 0);
		// A titlemap entry replaces the header text, while price, which has no entry, keeps its
		// field name as header.
		assertEquals("数量", titles.get(0).get("amount"));
		assertEquals("price", titles.get(0).get("price"));
		HashMap<String, FieldType> celltypemap = new HashMap<>();
		celltypemap.put("amount", FieldType.Int);
		celltypemap.put("price", FieldType.Decimal);
		Row row = new EasyExcelFactory("values", file).read(fieldlist, celltypemap, 1).get(0);
		// With a cell type map, Int reads back as Long and Decimal as Double instead of as text.
		assertEquals(7L, row.get("amount"));
		assertEquals(2.5, row.get("price"));

		export.deletefile();
		assertFalse(file.exists());
	}

	@Test
	void exportsJsonWithFieldList() throws Exception {
		JSONArray exportFields = JSONArray.parseArray("[{\"fieldname\":\"amount\",\"fieldlabel\":\"数量\"},"
				+ "{\"fieldname\":\"price\",\"fieldlabel\":\"价格\"},{\"fieldname\":\"missing\",\"fieldlabel\":\"缺\"}]");
		JSONArray data = JSONArray.parseArray("[{\"amount\":1,\"price\":{\"unit\":\"元\"}}]");
		EasyExcelFactory export = new EasyExcelFactory("json");
		export.write("sheet", exportFields, data);
		// write is expected to consume the data array and leave it empty.
		assertTrue(data.isEmpty());

		Row row = new EasyExcelFactory("values", export.getFile()).read(fieldlist, 1).get(0);
		// A nested JSON object is written as its JSON text.
		assertEquals("{\"unit\":\"元\"}", row.get("price"));
		// A column listed in the export fields but absent from the data reads back so that
		// getString gives "".
		assertEquals("", row.getString("missing"));
		export.deletefile();
	}
}
