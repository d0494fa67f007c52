/*
 * Extends the SDP cache repository so that, with load balancing enabled, cache removals are
 * announced to other app servers through LoadbalancerUtil, and table names served from cache are
 * tracked in a set. An add call with null cachedData is treated as a removal and sends a
 * remove_cache notice; non-null data records its tables instead. Notices are sent before the
 * parent method runs.
 */
package com.calvodex.servicedesk.loadbalancer.cache;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadbalancerCacheRepositoryImpl extends SDPCacheRepositoryImpl {

	/**
	 * A concurrent key set, because it is read and extended from several threads and handed out
	 * live by the getter.
	 */
	private Set<String> mickeyCachedTableList = ConcurrentHashMap.newKeySet();

	@Override
	public Object addToCache(Object refId, Object cachedData, List tablesList, Long helpdeskId) {
		if (cachedData == null) {
			invokeCacheSyncFramework(refId, false);
		} else {
			addMickeyCachedTableList(refId, tablesList, true);
		}
		// The parent add runs in both cases, including when a removal notice was just sent for
		// null data.
		return super.addToCache(refId, cachedData, tablesList, helpdeskId);
	}

	@Override
	public Object addToCommonCache(Object refId, Object cachedData, List<String> tablesList) {
		if (cachedData == null) {
			invokeCacheSyncFramework(refId, true);
		} else {
			addMickeyCachedTableList(refId, tablesList, true);
		}
		return super.addToCommonCache(refId, cachedData, tablesList);
	}

	@Override
	public Object addToCache(Object refId, Object cachedData) {
		// This overload takes no table list, so non-null data is cached without recording any
		// tables.
		if (cachedData == null) {
			invokeCacheSyncFramework(refId, false);
		}
		return super.addToCache(refId, cachedData);
	}
	
	@Override
	public void removeCachedData(Object refId) {
		invokeCacheSyncFramework(refId, false);
		super.removeCachedData(refId);
	}
	
	private void invokeCacheSyncFramework(Object refId, boolean isCommon) {
		// Broadcast needs load balancing on and either a primary server or the thread-local flag
		// isRemoveCacheSync not set to TRUE; a primary broadcasts whatever the flag says.
		if(LoadbalancerUtil.getInstance().isEnabled() && (LoadbalancerUtil.getInstance().isPrimary() || !Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("isRemoveCacheSync")))) {
			JSONObject params = new JSONObject();
			params.put("cache_key", refId.toString());
			if(isCommon) {
				params.put("is_common", true);
			} else {
				// Per-portal keys carry the portal id; common-cache keys carry is_common instead.
				Long helpdeskId = getPortaId();
				params.put("portal_id", helpdeskId);
			}
			LoadbalancerUtil.getInstance().notifyCacheSyncToOtherAppServer("remove_cache", params);
		}
	}

	@Override
	public List removeCachedData(List tablesList) {
		// Unlike the single-key path, the flag blocks this broadcast even on a primary, and an
		// empty list sends nothing.
		if(LoadbalancerUtil.getInstance().isEnabled() && tablesList.size() > 0 && !Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("isRemoveCacheSync"))) {
			// Only tracked tables go out as localCacheTables: tracked {A} with input [A, B] yields
			// [A], while table_details still lists both.
			List<String> localCacheTables = getLocalCache(tablesList, true);
			if(localCacheTables != null && localCacheTables.size() > 0){
				JSONObject params = new JSONObject();
				params.put("table_details", new JSONArray(tablesList));
				Long helpdeskId = getPortaId();
				params.put("portal_id", helpdeskId);
				LoadbalancerUtil.getInstance().notifyCacheSyncToOtherAppServer("remove_cache", params, localCacheTables);
			}
		}
		// The parent removal always runs, whether or not a notice was sent.
		return super.removeCachedData(tablesList);
	}
	
	public void addMickeyCachedTableList(List<?> tableList) {
		this.addMickeyCachedTableList(null, tableList, false);
	}

	private void addMickeyCachedTableList(Object refId, List<?> tableList, boolean notifyToSecondary) {
		// Without a table list, a SelectQuery key supplies the names of the tables it queries.
		if(tableList == null && refId != null && refId instanceof SelectQuery) {
			SelectQuery selQuery = (SelectQuery) refId;
			tableList = selQuery.getTableList().stream().map(table -> table.getTableName()).collect(Collectors.toList());
		}
		// containsAll skips the work when every name is already tracked.
		if(LoadbalancerUtil.getInstance().isEnabled() && tableList != null && !mickeyCachedTableList.containsAll(tableList)) {
			List<String> notInSet = getLocalCache(tableList, false);
			mickeyCachedTableList.addAll(notInSet);

			if (notifyToSecondary && notInSet != null && notInSet.size() > 0) {
				// A new thread sends the notice, so the add call returns without waiting for other
				// servers.
				new Thread(new Runnable() {
					@Override
					public void run() {
						LoadbalancerUtil.getInstance().notifyAddMickeyCacheKeyToOtherAppServer(notInSet);
					}
				}).start();
			}
		}
	}

	private List<String> getLocalCache(List<?> tableList, boolean inCache) {
		List<String> notInSet = new ArrayList<String>();
		for (Object name : tableList) {
			String tableName = (String) name;
			// Keeps a name when its membership equals inCache: true returns tracked names, false
			// untracked ones; for a tracked T with false, true^false is true, negated to false, so
			// T is dropped.
			if(!(mickeyCachedTableList.contains(tableName) ^ inCache)) {
				notInSet.add(tableName);
			}
		}
		return notInSet;
	}
	
	/**
	 * Returns the live set itself, so changes made by callers affect tracking here.
	 */
	public Set<String> getMickeyCachedTableList() {
		return mickeyCachedTableList;
	}

}
