// Stand-in for the host's user and session registry (logs what it is asked).
package com.calvodex.mdh;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHUsers {
	private static final Logger LOGGER = Logger.getLogger(MDHUsers.class.getName());
	private static final MDHUsers INSTANCE = new MDHUsers();

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	/**
	 * Only logs the request in this stub; no user cache entry is removed.
	 */
	public void removeFromUserCache(String cacheKey, String id, List<Long> userList, Long helpdeskId) {
		LOGGER.log(Level.INFO, "Remove users {0} from user cache {1} (id {2}, helpdesk {3})", new Object[] { userList, cacheKey, id, helpdeskId });
	}

	/**
	 * Only logs here; no session is invalidated or removed.
	 */
	public void invalidateSession(String ssoId) {
		LOGGER.log(Level.INFO, "Invalidate session {0}", ssoId);
	}

	public void removeSession(String ssoId) {
		LOGGER.log(Level.INFO, "Remove session {0}", ssoId);
	}
}
