// Stand-in for the host's persistence row: one row of a table, its values by upper-case column name.
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row {
	private static final Map<String, List<String>> PRIMARY_KEYS = Map.of("TableDetails", List.of("TABLE_ID"), "ServerStatus", List.of("SERVERID"), "GlobalConfig", List.of("CATEGORY", "PARAMETER"));
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Set<String> changedColumns = new LinkedHashSet<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	/** The primary key columns of a table: ID unless the table is one of the host's own. */
	public static List<String> getPKColumns(String tableName) {
		return PRIMARY_KEYS.getOrDefault(tableName, List.of("ID"));
	}

	public String getTableName() {
		return tableName;
	}

	/** The values by column (live); the persistence layer fills it without marking changes. */
	public Map<String, Object> getValues() {
		return values;
	}

	/** Columns set since the row was read or last written (live). */
	public Set<String> getChangedColumns() {
		return changedColumns;
	}

	/** The primary key values, null while any of them is unknown. */
	public List<Object> getPK() {
		List<Object> key = new ArrayList<>();
		for (String column : getPKColumns(tableName)) {
			if (values.get(column) == null) {
				return null;
			}
			key.add(values.get(column));
		}
		return key;
	}

	public Object get(String column) {
		return values.get(column);
	}

	public void set(String column, Object value) {
		values.put(column, value);
		changedColumns.add(column);
	}

	public String getString(String column) {
		Object value = get(column);
		return value == null ? null : value.toString();
	}

	public Long getLong(String column) {
		Object value = get(column);
		return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}

	public Integer getInt(String column) {
		Object value = get(column);
		return value == null ? null : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
	}

	public Boolean getBoolean(String column) {
		Object value = get(column);
		return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
	}

	/** The bytes of a binary column as a stream, null when there are none. */
	public InputStream getBlob(String column) {
		Object value = get(column);
		return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : null;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
