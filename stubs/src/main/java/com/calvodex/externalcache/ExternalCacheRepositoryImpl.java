// Stand-in for the host's Redis-backed cache: values are kept as a JSON envelope {"type":..,"value":..} and come back as the type put.
package com.calvodex.externalcache;

import com.zoho.jedis.v448.Jedis;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalCacheRepositoryImpl {
	private static final Logger LOGGER = Logger.getLogger(ExternalCacheRepositoryImpl.class.getName());
	private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();

	public static ExternalCacheRepositoryImpl getInstance() {
		return INSTANCE;
	}

	/** Stores a String, a JSONObject or a map of string collections (read back as HashMap<String, HashSet<String>>). */
	public void addToCache(String key, Object value) {
		JSONObject envelope = new JSONObject();
		if (value instanceof String) {
			envelope.put("type", "string").put("value", value);
		} else if (value instanceof JSONObject) {
			envelope.put("type", "json").put("value", value);
		} else if (value instanceof Map) {
			JSONObject map = new JSONObject();
			((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), new JSONArray((Collection<?>) v)));
			envelope.put("type", "map").put("value", map);
		} else {
			throw new IllegalArgumentException("Unsupported value type: " + (value == null ? null : value.getClass().getName()));
		}
		try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
			if (jedis == null) {
				LOGGER.log(Level.WARNING, "Redis down, not cached");
				return;
			}
			jedis.set(key, envelope.toString());
		}
	}

	/** The value as it was put, or null when absent or Redis is down. */
	public Object getFromCache(String key) {
		String stored;
		try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
			if (jedis == null) {
				LOGGER.log(Level.WARNING, "Redis down, nothing read");
				return null;
			}
			stored = jedis.get(key);
		}
		if (stored == null) {
			return null;
		}
		JSONObject envelope = new JSONObject(stored);
		switch (envelope.getString("type")) {
		case "string":
			return envelope.getString("value");
		case "json":
			return envelope.getJSONObject("value");
		default:
			JSONObject map = envelope.getJSONObject("value");
			HashMap<String, HashSet<String>> result = new HashMap<>();
			for (String k : map.keySet()) {
				HashSet<String> set = new HashSet<>();
				map.getJSONArray(k).forEach(item -> set.add(String.valueOf(item)));
				result.put(k, set);
			}
			return result;
		}
	}

	public void removeCachedData(String key) {
		try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
			if (jedis == null) {
				LOGGER.log(Level.WARNING, "Redis down, nothing removed");
				return;
			}
			jedis.del(key);
		}
	}
}
