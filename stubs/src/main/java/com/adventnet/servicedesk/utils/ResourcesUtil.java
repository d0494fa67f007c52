// Stand-in for the host's resources utility: writes through DataAccessUtil, and the task engine.
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

public class ResourcesUtil {
	private static final Logger LOGGER = Logger.getLogger(ResourcesUtil.class.getName());
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public void update(UpdateQuery query) throws DataAccessException {
		DataAccessUtil.getInstance().update(query);
	}

	public void update(DataObject data) throws DataAccessException {
		DataAccessUtil.getInstance().update(data);
	}

	/** Deletes the row, found by its primary key. */
	public void delete(Row row) throws DataAccessException {
		DataAccessUtil.getInstance().delete(DataAccessUtil.keyCriteria(row));
	}

	public Scheduler getTaskEngine() {
		return Scheduler.getInstance();
	}

	/** The Task class of a task: GlobalConfig row (CATEGORY TaskEngine, PARAMETER taskName). */
	public String getTaskClassName(String taskName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TaskEngine", QueryConstants.EQUAL).and(Column.getColumn("GlobalConfig", "PARAMETER"), taskName, QueryConstants.EQUAL);
		Row row = DataAccessUtil.getInstance().get("GlobalConfig", criteria).getRow("GlobalConfig");
		LOGGER.log(Level.INFO, "Task class of {0}: {1}", new Object[] { taskName, row == null ? null : row.getString("PARAMVALUE") });
		if (row == null) {
			throw new DataAccessException("No task class for " + taskName);
		}
		return row.getString("PARAMVALUE");
	}
}
