// Stand-in for the host's table-definition registry: the definitions of the tables the app server knows, by name.
package com.adventnet.db.persistence.metadata.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.Row;

public class MetaDataUtil {
	private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
	private static final Map<String, Row> DEFINITIONS = new ConcurrentHashMap<>();

	public static void addTableDefinition(String moduleName, Row definition) {
		LOGGER.log(Level.INFO, "Add table definition {0} of module {1}", new Object[] { definition, moduleName });
		DEFINITIONS.put(definition.getString("TABLE_NAME"), definition);
	}

	public static void removeTableDefinition(String tableName) {
		LOGGER.log(Level.INFO, "Remove table definition {0}", tableName);
		DEFINITIONS.remove(tableName);
	}
}
