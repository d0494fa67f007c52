// Stand-in for the host's real-time (web socket) notification sender.
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServlet {
	private static final Logger LOGGER = Logger.getLogger(NotificationServlet.class.getName());

	/**
	 * Only logs the message; nothing is sent over a web socket.
	 */
	public static void sendMessage(String techId, String message) {
		LOGGER.log(Level.INFO, "Web socket message to technician {0}: {1}", new Object[] { techId, message });
	}
}
