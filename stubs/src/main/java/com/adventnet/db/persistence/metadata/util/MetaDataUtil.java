// Stand-in for the host's table-definition registry (logs what it is asked).
package com.adventnet.db.persistence.metadata.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.Row;

public class MetaDataUtil {
	private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());

	public static void addTableDefinition(String moduleName, Row definition) {
		LOGGER.log(Level.INFO, "Add table definition {0} of module {1}", new Object[] { definition, moduleName });
	}

	public static void removeTableDefinition(String tableName) {
		LOGGER.log(Level.INFO, "Remove table definition {0}", tableName);
	}
}
