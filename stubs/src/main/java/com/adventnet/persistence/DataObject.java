// Stand-in for the host's DataObject: rows read or to be written; a joined query's rows of one result stay together.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Criteria;

public class DataObject {
	/** One entry per result: its rows by table name. */
	private final List<Map<String, Row>> results = new ArrayList<>();

	/** Adds the rows of one result (one row per table). */
	public void addRows(Collection<Row> rows) {
		Map<String, Row> result = new LinkedHashMap<>();
		rows.forEach(row -> result.put(row.getTableName(), row));
		results.add(result);
	}

	public void addRow(Row row) {
		addRows(List.of(row));
	}

	public void updateRow(Row row) {
		if (!getAllRows().contains(row)) {
			addRow(row);
		}
	}

	public boolean containsTable(String tableName) {
		return results.stream().anyMatch(result -> result.containsKey(tableName));
	}

	public Row getFirstRow(String tableName) {
		return getRow(tableName, null);
	}

	public Row getRow(String tableName) {
		return getRow(tableName, null);
	}

	/** The first row of the table whose result matches the criteria (which may test another joined table). */
	public Row getRow(String tableName, Criteria criteria) {
		List<Row> rows = rows(tableName, criteria);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Iterator<Row> getRows(String tableName) {
		return rows(tableName, null).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return rows(tableName, criteria).iterator();
	}

	/** The results holding a row of the table and matching the criteria, with their joined rows. */
	public DataObject getDataObject(String tableName, Criteria criteria) {
		DataObject data = new DataObject();
		results.stream().filter(result -> result.containsKey(tableName) && (criteria == null || criteria.matches(result))).forEach(data.results::add);
		return data;
	}

	/** Every row, each once. */
	public List<Row> getAllRows() {
		List<Row> rows = new ArrayList<>();
		results.forEach(result -> result.values().stream().filter(row -> !rows.contains(row)).forEach(rows::add));
		return rows;
	}

	private List<Row> rows(String tableName, Criteria criteria) {
		// A row found in several results (same primary key) is given once.
		Map<Object, Row> rows = new LinkedHashMap<>();
		for (Map<String, Row> result : results) {
			Row row = result.get(tableName);
			if (row != null && (criteria == null || criteria.matches(result))) {
				List<Object> key = row.getPK();
				rows.putIfAbsent(key == null ? row : key, row);
			}
		}
		return new ArrayList<>(rows.values());
	}

	@Override
	public String toString() {
		return results.toString();
	}
}
