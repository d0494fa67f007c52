// Stand-in for the host's select query: columns of a table and its joins, filtered by a criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	List<Table> getTableList();

	/** The selected columns in order; empty means every column of the first table. */
	List<Column> getSelectColumns();

	/** The SQL text; the values go to params, in order. */
	String toSQL(List<Object> params);
}
