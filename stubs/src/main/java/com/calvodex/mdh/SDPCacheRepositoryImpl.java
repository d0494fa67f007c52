// Stand-in for the host's in-memory cache repository: entries keep their tables; portal entries are keyed by the current helpdesk.
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPCacheRepositoryImpl {
	private static final Logger LOGGER = Logger.getLogger(SDPCacheRepositoryImpl.class.getName());

	/** portal null: the common cache (and entries made while no helpdesk is set). */
	private record Key(Object refId, Long portal) {
	}

	private record Entry(Object data, Set<String> tables) {
	}

	private final ConcurrentHashMap<Key, Entry> cache = new ConcurrentHashMap<>();

	/** The current helpdesk (portal) id of this thread. */
	public static Long getPortaId() {
		return MDHThreadLocal.getHelpdesk();
	}

	/** A null value removes the entry. */
	public Object addToCache(Object refId, Object cachedData, List tablesList, Long helpdeskId) {
		return put(new Key(refId, helpdeskId), cachedData, tablesList);
	}

	public Object addToCache(Object refId, Object cachedData) {
		return put(new Key(refId, getPortaId()), cachedData, null);
	}

	public Object addToCommonCache(Object refId, Object cachedData, List<String> tablesList) {
		return put(new Key(refId, null), cachedData, tablesList);
	}

	public Object getFromCache(Object refId) {
		return get(new Key(refId, getPortaId()));
	}

	/** The table list and the flag are not used for the lookup (the module passes false). */
	public Object getFromCommonCache(Object refId, List tablesList, boolean flag) {
		return get(new Key(refId, null));
	}

	/**
	 * Drops the key of the current helpdesk. With no helpdesk set, drops the key in every portal and
	 * the common cache, and also takes a "key-helpdeskId" name as that portal's key.
	 */
	public void removeCachedData(Object refId) {
		Long portal = getPortaId();
		LOGGER.log(Level.INFO, "Remove cached data {0} (portal {1})", new Object[] { refId, portal });
		if (portal != null) {
			cache.remove(new Key(refId, portal));
		} else {
			cache.keySet().removeIf(k -> refId.equals(k.refId()) || (k.portal() != null && refId.equals(k.refId() + "-" + k.portal())));
		}
	}

	/** Drops the entries of every portal tied to any of the tables; returns the keys removed. */
	public List removeCachedData(List tablesList) {
		List<Object> removed = new ArrayList<>();
		if (tablesList != null && !tablesList.isEmpty()) {
			cache.entrySet().removeIf(e -> !Collections.disjoint(e.getValue().tables(), tablesList) && removed.add(e.getKey().refId()));
		}
		if (!removed.isEmpty()) {
			LOGGER.log(Level.INFO, "Removed cached data {0} for tables {1}", new Object[] { removed, tablesList });
		}
		return removed;
	}

	private Object get(Key key) {
		Entry entry = cache.get(key);
		return entry == null ? null : entry.data();
	}

	/** Putting the same object again under its key adds the new tables to those it had. */
	private Object put(Key key, Object data, List<?> tablesList) {
		if (data == null) {
			cache.remove(key);
			return null;
		}
		LOGGER.log(Level.FINE, "Add to cache {0} (portal {1}) tables {2}", new Object[] { key.refId(), key.portal(), tablesList });
		cache.compute(key, (k, old) -> {
			Set<String> tables = new HashSet<>();
			if (tablesList != null) {
				for (Object table : tablesList) {
					tables.add((String) table);
				}
			}
			if (old != null && old.data() == data) {
				tables.addAll(old.tables());
			}
			return new Entry(data, tables);
		});
		return data;
	}
}
