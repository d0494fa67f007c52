// Stand-in for the host's in-process message bus (topics and their listeners).
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {
	private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
	private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

	public static void subscribe(String topic, MessageListener listener, boolean persistent, Object filter) {
		LOGGER.log(Level.INFO, "Subscribed to topic {0}", topic);
		LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void publish(String topic, Object message) {
		LOGGER.log(Level.INFO, "Publishing to topic {0}: {1}", new Object[] { topic, message });
		for (MessageListener listener : LISTENERS.getOrDefault(topic, List.of())) {
			listener.onMessage(message);
		}
	}
}
