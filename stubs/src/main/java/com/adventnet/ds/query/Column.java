// Stand-in for the host's query column: a column of a table, named in a query or a criteria.
package com.adventnet.ds.query;

public class Column {
	private final String tableName;
	private final String columnName;

	private Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	String toSQL() {
		return tableName + "." + columnName;
	}
}
