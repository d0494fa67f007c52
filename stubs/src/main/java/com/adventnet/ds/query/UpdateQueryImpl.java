// Stand-in for the host's update query implementation.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setUpdateColumn(String column, Object value) {
		values.put(column, value);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getTableName() {
		return tableName;
	}

	public String toSQL(List<Object> params) {
		if (values.isEmpty()) {
			return null;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ").append(String.join(" = ?, ", values.keySet())).append(" = ?");
		params.addAll(values.values());
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}
