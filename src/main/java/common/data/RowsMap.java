/*
 * Maps a grouping value to the rows that share it, as filled by Rows.toRowsMap.
 */
package common.data;

import java.util.HashMap;

public class RowsMap extends HashMap<String, Rows> {
}
