// Stand-in for the host's schema browser: reads table definitions from the host's TableDetails registry.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class SchemaBrowserUtil {
	public static DataObject getData(Long[] tableIds) throws DataAccessException {
		return DataAccessUtil.getInstance().get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), tableIds, QueryConstants.IN));
	}

	/** The definition of the table of the given TableDetails row, out of data read by getData. */
	public static Row getTableDefinition(DataObject data, Row tableDetails) throws DataAccessException {
		Row definition = data.getRow("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), tableDetails.get("TABLE_ID"), QueryConstants.EQUAL));
		if (definition == null) {
			throw new DataAccessException("No table definition for " + tableDetails);
		}
		return definition;
	}
}
