/*
 * Writes Rows or JSON data as one styled sheet to an xlsx file in the directory named by the
 * system_excelexport_path parameter, and reads a sheet from an input stream into Rows. The
 * constructors fix the file name and path. Each write streams rows to that path in batches of 5000
 * and closes the writer to finish the file. read maps each column index to a field name supplied
 * by the caller and converts cells by their declared FieldType.
 */
package common.data;

import beans.parameter.Parameter;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.YosException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class EasyExcelFactory extends BaseClass {
	private String filename;
	/**
	 * Static and shared by every instance, so changing it changes the extension for all of them.
	 */
	public static String filetype = "xlsx";
	String filepath = "";
	private InputStream inputStream;

	public EasyExcelFactory(String filename) throws YosException {
		// Appends the current time in milliseconds so repeated exports with one base name get
		// distinct files.
		this.filename = filename + Calendar.getInstance().getTimeInMillis();
		filepath = Parameter.get("system_excelexport_path") + this.filename + "." + filetype;
	}

	public EasyExcelFactory(InputStream inputStream) throws YosException {
		this.filename =  String.valueOf(Calendar.getInstance().getTimeInMillis());
		this.inputStream = inputStream;
		filepath = Parameter.get("system_excelexport_path") + this.filename + "." + filetype;
	}

	public EasyExcelFactory(String filename,InputStream inputStream) throws YosException {
		this.filename = filename;
		this.inputStream = inputStream;
		filepath = Parameter.get("system_excelexport_path") + this.filename + "." + filetype;
	}

	/**
	 * filepath is the given file's own path, but getFilepath, getFile and deletefile still build a
	 * path in the export directory from filename.
	 */
	public EasyExcelFactory(String filename,File file) throws IOException {
		this.filename = filename;
		this.inputStream=new FileInputStream(file);
		filepath = file.getPath();
	}

	public void write(String sheetname, Rows datarows) throws YosException {
		write(sheetname, datarows, new java.util.HashMap<>());
	}

	/**
	 * One header column per field of datarows, labelled from titlemap when it has the field,
	 * otherwise by the field name.
	 */
	public void write(String sheetname, Rows datarows, java.util.HashMap<String, String> titlemap)
			throws YosException {
		List<List<String>> titlelist = new ArrayList<>();

		for (String fieldname : datarows.getFieldList()) {
			List<String> list = new ArrayList<>();
			list.add(titlemap.getOrDefault(fieldname, fieldname));
			titlelist.add(list);
		}

		ArrayList<ArrayList<Object>> datalist = datarows.toListList();

		try (ExcelWriter excelWriter = EasyExcel.write(filepath).build()) {
			WriteSheet writeSheet = EasyExcel.writerSheet(sheetname).registerWriteHandler(getStyle()).head(titlelist)
					.build();

			ArrayList<ArrayList<Object>> datalist_cache = new ArrayList<>();
			// count starts at 1 and is reset to 0 just before the increment, so a batch is flushed
			// after every 5000th row; the remainder, e.g. the last 2345 of 12345 rows, is written
			// after the loop.
			int count = 1;
			for (ArrayList<Object> objects : datalist) {
				if (count <= 5000) {
					datalist_cache.add(objects);
				}
				if (count == 5000) {
					count = 0;
					excelWriter.write(datalist_cache, writeSheet);
					datalist_cache.clear();
				}
				count++;
			}

			if (!datalist_cache.isEmpty()) {
				excelWriter.write(datalist_cache, writeSheet);
				datalist_cache.clear();
			}
		}
	}

	/**
	 * Column headers come from each fieldlabel and cell values from the matching fieldname, in
	 * array order.
	 */
	public void write(String sheetname, JSONArray exportFieldsArray, JSONArray dataArrays) throws YosException {
		List<List<String>> titlelist = new ArrayList<>();

		ArrayList<String> fieldlist = new ArrayList<>();
		for (int i = 0; i < exportFieldsArray.size(); i++) {
			JSONObject exportFieldObject = exportFieldsArray.getJSONObject(i);
			List<String> list = new ArrayList<>();
			list.add(exportFieldObject.getString("fieldlabel"));
			titlelist.add(list);
			fieldlist.add(exportFieldObject.getString("fieldname"));
		}

		try (ExcelWriter excelWriter = EasyExcel.write(filepath).build()) {
			WriteSheet writeSheet = EasyExcel.writerSheet(sheetname).registerWriteHandler(getStyle()).head(titlelist)
					.build();

			List<List<Object>> datalist_cache = new ArrayList<>();
			int count = 1;
			for (Object o : dataArrays) {
				JSONObject dataObject = (JSONObject) o;
				List<Object> datarow = new ArrayList<>();
				for (String fieldname : fieldlist) {
					// Nested JSON values are replaced in the source object by their JSON text, so
					// the cell gets a string; absent fields give empty cells.
					if (dataObject.get(fieldname) instanceof JSON) {
						dataObject.put(fieldname, dataObject.getString(fieldname));
					}
					datarow.add(dataObject.getOrDefault(fieldname, ""));
				}
				datalist_cache.add(datarow);

				if (count == 5000) {
					count = 0;
					excelWriter.write(datalist_cache, writeSheet);
					datalist_cache.clear();
				}
				count++;
			}

			if (!datalist_cache.isEmpty()) {
				excelWriter.write(datalist_cache, writeSheet);
				datalist_cache.clear();
			}

		} finally {
			// Runs even when writing fails, so the caller's dataArrays is always empty afterwards.
			dataArrays.clear();
		}

	}

	public Rows read(ArrayList<String> fieldlist, int rowindex) {
		return read(0, fieldlist, new java.util.HashMap<>(), rowindex);
	}

	public Rows read(int sheetindex, ArrayList<String> fieldlist, int rowindex) {
		return read(sheetindex, fieldlist, new java.util.HashMap<>(), rowindex);
	}

	public Rows read(ArrayList<String> fieldlist, java.util.HashMap<String, FieldType> celltypemap, int rowindex) {
		return read(0, fieldlist, celltypemap, rowindex);
	}

	/**
	 * Skips rowindex header rows, then builds one Row per data row from its map of column index to
	 * cell text. fieldlist must hold a name for every column index that appears, or fieldlist.get
	 * throws. Columns listed in celltypemap are converted: Smallint, Int and BigInt to Long,
	 * Decimal to Double, and JSON through JSON.parse. For example, "42" in an Int column becomes
	 * 42L, and null cells stay null.
	 */
	public Rows read(int sheetindex, ArrayList<String> fieldlist,
			java.util.HashMap<String, BaseClass.FieldType> celltypemap, int rowindex) {
		Rows rows = new Rows();
		EasyExcel.read(inputStream, new AnalysisEventListener<Map<Integer, String>>() {
			@Override
			public void invoke(Map<Integer, String> data, AnalysisContext analysisContext) {
				Row row = new Row();
				for (int index : data.keySet()) {
					String fieldname = fieldlist.get(index);
					Object value = data.get(index);
					if (celltypemap.containsKey(fieldname) && value != null) {
						switch (celltypemap.get(fieldname)) {
							case Smallint:
							case Int:
							case BigInt:
								value = Long.parseLong((String) value);
								break;
							case Decimal:
								value = Double.parseDouble((String) value);
								break;
							case JSON:
								value = JSON.parse((String) value);
								break;
							default:
								break;
						}
					}

					row.put(fieldname, value);
				}
				rows.add(row);
			}

			@Override
			public void doAfterAllAnalysed(AnalysisContext analysisContext) {
				try {
					// EasyExcel itself also closes the stream, on a failed parse too, so no error
					// leaves it open.
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).sheet(sheetindex).headRowNumber(rowindex).doRead();

		return rows;
	}

	/**
	 * Header cells get a centred light blue fill with bold 14-point text; content cells use
	 * 12-point text.
	 */
	private HorizontalCellStyleStrategy getStyle() {
		// 设置表头的样式
		WriteCellStyle headWriteCellStyle = new WriteCellStyle();

		headWriteCellStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
		headWriteCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headWriteCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);

		WriteFont headWriteFont = new WriteFont();
		headWriteFont.setFontHeightInPoints((short) 14);
		headWriteFont.setBold(true);
		headWriteCellStyle.setWriteFont(headWriteFont);
		// 设置内容的样式
		WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
		WriteFont contentWriteFont = new WriteFont();
		contentWriteFont.setFontHeightInPoints((short) 12);
		contentWriteCellStyle.setWriteFont(contentWriteFont);

		return new HorizontalCellStyleStrategy(headWriteCellStyle, contentWriteCellStyle);
	}

	/**
	 * Returns the name with its extension; for the stream-only constructor this is the timestamp
	 * alone.
	 */
	public String getFilename() {
		return filename + "." + filetype;
	}

	public String getFilepath() throws YosException {
		return Parameter.get("system_excelexport_path") + filename + "." + filetype;
	}

	public File getFile() throws YosException {
		return new File(Parameter.get("system_excelexport_path") + filename + "." + filetype);
	}

	/**
	 * Deletes the file at the export-directory path; the result of File.delete is ignored, so a
	 * missing file goes unreported.
	 */
	public void deletefile() throws YosException {
		File file = new File(Parameter.get("system_excelexport_path") + filename + "." + filetype);
		file.delete();
	}
}
