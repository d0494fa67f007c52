// Stand-in for the host's cache utility: static calls through CacheManager's repository, and the named LRU caches kept in it.
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheUtil {
	private static final Logger LOGGER = Logger.getLogger(CacheUtil.class.getName());

	private static SDPCacheRepositoryImpl repo() {
		return CacheManager.getCacheRepository();
	}

	/** A category is a key space of its own: the key is cached as "category:key". */
	private static Object categoryKey(Object key, String category) {
		return category == null ? key : category + ":" + key;
	}

	public static Object getFromCache(Object key) {
		return repo().getFromCache(key);
	}

	public static Object getFromCache(Object key, String category, List tablesList, boolean flag) {
		return repo().getFromCache(categoryKey(key, category));
	}

	public static Object addToCache(Object key, Object data, List tablesList) {
		return repo().addToCache(key, data, tablesList, SDPCacheRepositoryImpl.getPortaId());
	}

	public static Object addToCache(Object key, String category, Object data, List tablesList) {
		return repo().addToCache(categoryKey(key, category), data, tablesList, SDPCacheRepositoryImpl.getPortaId());
	}

	public static Object getFromCommonCache(Object key, List tablesList, boolean flag) {
		return repo().getFromCommonCache(key, tablesList, flag);
	}

	public static Object addToCommonCache(Object key, Object data, List<String> tablesList) {
		return repo().addToCommonCache(key, data, tablesList);
	}

	public static void updateToLRUCache(String cacheName, Object id, Object value, List<String> tablesList) {
		LOGGER.log(Level.INFO, "LRU cache {0}: update {1}", new Object[] { cacheName, id });
		lruCache(cacheName, tablesList, false, true).put(id, value);
	}

	public static void updateToLRUCommonCache(String cacheName, Object id, Object value, List<String> tablesList) {
		LOGGER.log(Level.INFO, "LRU common cache {0}: update {1}", new Object[] { cacheName, id });
		lruCache(cacheName, tablesList, true, true).put(id, value);
	}

	public static void removeFromLRUCache(String cacheName, Object id) {
		LOGGER.log(Level.INFO, "LRU cache {0}: remove {1}", new Object[] { cacheName, id });
		Map<Object, Object> lru = lruCache(cacheName, null, false, false);
		if (lru != null) {
			lru.remove(id);
		}
	}

	public static void removeFromLRUCommonCache(String cacheName, Object id) {
		LOGGER.log(Level.INFO, "LRU common cache {0}: remove {1}", new Object[] { cacheName, id });
		Map<Object, Object> lru = lruCache(cacheName, null, true, false);
		if (lru != null) {
			lru.remove(id);
		}
	}

	/**
	 * The named LRU cache is an entry of the repository (the current portal's, or the common one), so
	 * removing that key or a write to one of its tables drops it whole. Its bound is the system property
	 * lru.size.NAME (default 1000).
	 */
	@SuppressWarnings("unchecked")
	private static synchronized Map<Object, Object> lruCache(String name, List<String> tablesList, boolean common, boolean create) {
		SDPCacheRepositoryImpl repo = repo();
		Map<Object, Object> lru = (Map<Object, Object>) (common ? repo.getFromCommonCache(name, null, false) : repo.getFromCache(name));
		if (lru == null && !create) {
			return null;
		}
		if (lru == null || (tablesList != null && !tablesList.isEmpty())) {
			if (lru == null) {
				int bound = Integer.getInteger("lru.size." + name, 1000);
				lru = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
						return size() > bound;
					}
				});
			}
			// Putting the same map again adds the new tables to the entry's.
			if (common) {
				repo.addToCommonCache(name, lru, tablesList);
			} else {
				repo.addToCache(name, lru, tablesList, SDPCacheRepositoryImpl.getPortaId());
			}
		}
		return lru;
	}
}
