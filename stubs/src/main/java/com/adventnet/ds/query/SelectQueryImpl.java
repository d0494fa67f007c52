// Stand-in for the host's select query implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.adventnet.persistence.Row;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(table);
		joins.forEach(join -> tables.add(Table.getTable(join.getReferencedTable())));
		return tables;
	}

	public List<Column> getSelectColumns() {
		return columns;
	}

	public String toSQL(List<Object> params) {
		String name = table.getTableName();
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(columns.isEmpty() ? name + ".*" : columns.stream().map(Column::toSQL).collect(Collectors.joining(", ")));
		sql.append(" FROM ").append(name);
		joins.forEach(join -> sql.append(join.toSQL()));
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		// Rows come in the order of the first table's key, as they were added.
		return sql.append(" ORDER BY ").append(Row.getPKColumns(name).stream().map(c -> name + "." + c).collect(Collectors.joining(", "))).toString();
	}
}
