// Stand-in for the host's GlobalConfig reader (CATEGORY, PARAMETER, PARAMVALUE rows of the shared database).
package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GlobalConfigUtil {
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** PARAMVALUE of the row (parameter, category), null when there is none. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		try (Connection con = DataAccessUtil.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?")) {
			ps.setString(1, parameter);
			ps.setString(2, category);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
		String value = getGlobalConfigValue(parameter, category);
		return value != null ? value : defaultValue;
	}

	public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception {
		return Integer.parseInt(getGlobalConfigValue(parameter, category).trim());
	}
}
