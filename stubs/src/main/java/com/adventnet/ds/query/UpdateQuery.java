// Stand-in for the host's update query: new values for the columns of a table's rows matching a criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
	void setUpdateColumn(String column, Object value);

	void setCriteria(Criteria criteria);

	String getTableName();

	/** The SQL text (null when no column is set); the values go to params, in order. */
	String toSQL(List<Object> params);
}
