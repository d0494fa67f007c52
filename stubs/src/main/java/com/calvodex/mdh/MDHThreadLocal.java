// Stand-in for the host's per-thread portal context: the current helpdesk (portal) id and additional info.
package com.calvodex.mdh;

import java.util.HashMap;

public class MDHThreadLocal {
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	private static final ThreadLocal<HashMap<String, Object>> INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static Object getAdditionalInfo(String key) {
		return INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, Object value) {
		INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key) {
		INFO.get().remove(key);
	}
}
