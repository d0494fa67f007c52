package com.calvodex.servicedesk.loadbalancer.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Membership, cache, session and operation actions a secondary applies; this JVM is the secondary. */
class SecondaryActionsTest {

	static final LoadbalancerUtil LB = LoadbalancerUtil.getInstance();
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	/**
	 * StreamHandler buffers its output, so assertLogged flushes it before reading LOG.
	 */
	static final StreamHandler HOST_LOG = new StreamHandler(LOG, new SimpleFormatter());
	static Path home;
	static long primaryId;
	static long secondaryId;

	@BeforeAll
	static void serveSecondary() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		home = Cluster.newNode("secondary", "secondary", "127.0.0.2", 8080, secondaryId);
		Cluster.useHome(home);
		Cluster.serve("127.0.0.2", 8080);
		// On the root logger it receives records from every logger that passes records to its
		// parents.
		Logger.getLogger("").addHandler(HOST_LOG);
	}

	static JSONObject send(String action, String params) {
		return LB.notifyToOtherAppServer(action, "http", "127.0.0.2", 8080, params == null ? null : new JSONObject(params), null, true, primaryId, secondaryId);
	}

	/**
	 * The action name is the assertion message, so a failure shows which action did not succeed.
	 */
	static void ok(String action, String params) {
		assertEquals("success", send(action, params).getString("status"), action);
	}

	/**
	 * Sets this thread's portal before the read, since the same key is kept apart per portal; a
	 * null portal reads entries added with no portal set.
	 */
	static Object cached(Long portal, String key) {
		MDHThreadLocal.setHelpdeskId(portal);
		return CacheUtil.getFromCache(key);
	}

	static void assertLogged(String line) {
		HOST_LOG.flush();
		assertTrue(LOG.toString().contains(line), line);
	}

	@Test
	void prerequisiteAppliesThePendingSyncAndBannerKeptForThisServer() throws Exception {
		// KeptKey and PORTAL_REQUESTER_CACHE are not in the pending lists, yet only KeptKey has to
		// survive the prerequisite step.
		List.of("PendingKey", "PendingLru", "PORTAL_REQUESTER_CACHE", "KeptKey").forEach(key -> CacheUtil.addToCache(key, "cached", null));
		CacheUtil.addToCache("PendingTableEntry", "cached", List.of("PendingTable"));
		// Pending sync stored under a key ending in this secondary's id, with one set each for
		// removals, LRU updates and table removals.
		ExternalCacheRepositoryImpl.getInstance().addToCache("pending_cache_sync_list_" + secondaryId, Map.of("pending_remove_cache", Set.of("PendingKey"),
				"pending_update_lru_cache", Set.of("PendingLru"), "pending_remove_cache_table", Set.of("PendingTable")));
		ExternalCacheRepositoryImpl.getInstance().addToCache("sync_banner_info_to_server_" + secondaryId, new JSONObject("{SecondaryServerDown:true,AttachmentPathDown:true}"));
		// A metadata sync mapping for this server, which the prerequisite step has to apply and
		// then delete.
		String pending = syncMapping("PendingDroppedTable");
		ok("prerequisite_tasks_to_connect_app_server", "{table_details:[]}");
		assertLogged("Remove table definition PendingDroppedTable");
		assertNull(Cluster.sql("SELECT ID FROM LoadbalancerMetaDataCacheSyncMapping WHERE ID = ?", Long.parseLong(pending)));
		List.of("PendingKey", "PendingLru", "PORTAL_REQUESTER_CACHE", "PendingTableEntry").forEach(key -> assertNull(CacheUtil.getFromCache(key), key));
		assertNotNull(CacheUtil.getFromCache("KeptKey"));
		assertTrue(LB.isAnySecondaryServerDown());
		assertTrue(LB.isAttachmentPathDown());
		assertTrue(LB.isExternalCacheServerRunning());
	}

	@Test
	void secondaryServerDownNoticeSetsAndClearsTheBanner() {
		// Each notice sets the banner flag to its value, true and then false.
		send("notify_to_server", "{notify_to_all:true,reason:SecondaryServerDown,value:true}");
		assertTrue(LB.isAnySecondaryServerDown());
		send("notify_to_server", "{notify_to_all:true,reason:SecondaryServerDown,value:false}");
		assertFalse(LB.isAnySecondaryServerDown());
	}

	@Test
	void removeSecondaryServerRevertsItsConfiguration() throws Exception {
		Path props = home.resolve("conf/nginx_config.properties");
		// Saved and written back in finally, because the removal deletes the file.
		String properties = Files.readString(props);
		try {
			assertTrue(send("remove_secondary_server", null).getBoolean("isremoved"));
			assertFalse(Files.exists(props));
		} finally {
			Files.writeString(props, properties);
		}
	}

	@Test
	void oneTimeScheduleRunsOnlyTheInternalTasksByTheirTaskEngineClass() throws Exception {
		// A task name outside the accepted ones answers failure.
		assertEquals("failure", send("invoke_one_time_schedule_on_appserver", "{taskName:Other}").getString("status"));
		ok("invoke_one_time_schedule_on_appserver", "{taskName:PerformanceMonitoringTemplate}");
		Path log = home.resolve("logs/system_log.txt");
		// The task's log line is polled for up to 10000 ms rather than expected at once.
		Cluster.await(() -> Cluster.read(log).contains("JVM memory in use"), 10000);
		assertTrue(Cluster.read(log).contains("JVM memory in use"));
	}

	@Test
	void generateSupportLogZipsThisServersLogs() {
		assertEquals(200, send("generate_support_log", null).getInt("statuscode"));
		// Counts only .zip names in home/support and expects exactly one.
		assertEquals(1, home.resolve("support").toFile().list((dir, name) -> name.endsWith(".zip")).length);
	}

	@Test
	void removeCacheDropsThePortalsKeyTheCommonKeyOrTheTablesEntries() {
		// The same key under portals 5 and 6, so a removal for portal 5 can be told apart.
		for (long portal : new long[] { 5, 6 }) {
			MDHThreadLocal.setHelpdeskId(portal);
			CacheUtil.addToCache("Key", "cached", null);
		}
		// No portal for the common and table-tagged entries added next.
		MDHThreadLocal.setHelpdeskId(null);
		CacheUtil.addToCommonCache("CommonKey", "cached", null);
		CacheUtil.addToCache("TableEntry", "cached", List.of("CachedTable"));
		ok("remove_cache", "{cache_key:Key,portal_id:5}");
		assertNull(cached(5L, "Key"));
		assertNotNull(cached(6L, "Key"));
		// is_common sends the removal to the common cache.
		send("remove_cache", "{cache_key:CommonKey,is_common:true,portal_id:6}");
		assertNull(CacheUtil.getFromCommonCache("CommonKey", null, false));
		// With only table_details, the entry tagged with CachedTable is dropped.
		send("remove_cache", "{table_details:[CachedTable]}");
		assertNull(cached(null, "TableEntry"));
	}

	@Test
	void updateLruCacheUpdatesAndRemovesTheTypedEntryOfThePortal() {
		// The params end open and each call closes them with its operation; id '7' with id_type
		// java.lang.Long becomes map key 7L, and value '{a:1}' with value_type JSONObject is
		// stored as a JSONObject.
		String params = "{cache_key:LruCache,id:'7',id_type:java.lang.Long,portal_id:5,is_common:false,value:'{a:1}',value_type:org.json.JSONObject,operation:";
		ok("update_lru_cache", params + "update}");
		assertEquals(1, ((JSONObject) ((Map<?, ?>) cached(5L, "LruCache")).get(7L)).getInt("a"));
		send("update_lru_cache", params + "remove}");
		assertFalse(((Map<?, ?>) cached(5L, "LruCache")).containsKey(7L));
	}

	@Test
	void userCacheAndEntityReloadReachTheHost() {
		// value '[1, 2]' is the user list; the host's log line repeats key, id and portal.
		ok("sync_user_cache", "{cache_key:UserCache,id:u,value:'[1, 2]',portal_id:5}");
		assertLogged("Remove users [1, 2] from user cache UserCache (id u, helpdesk 5)");
		// The reload switches to portal 5 and calls the named method, and each step is logged.
		send("mcp_entity_reload", "{entity_name:Problem,HELPDESKID:5,method:resetSDModuleToESM}");
		assertLogged("Current portal: 5");
		assertLogged("Reset module Problem to ESM");
	}

	@Test
	void metadataChangesReachTheTableRegistry() throws Exception {
		// AddedTable is put in TableDetails first so the create operation has a definition to
		// load.
		Cluster.sql("INSERT INTO TableDetails (TABLE_NAME, MODULE_NAME) VALUES ('AddedTable', 'Mod')");
		String params = "{table_details:[{tablename:AddedTable,modulename:Mod}],operation:";
		assertEquals(200, send("reload_metadata", params + "create}").getInt("statuscode"));
		assertLogged("TABLE_NAME=AddedTable, MODULE_NAME=Mod} of module Mod");
		send("reload_metadata", params + "delete}");
		assertLogged("Remove table definition AddedTable");
		// Two mappings, of which only chosen is synced by id.
		String chosen = syncMapping("DroppedTable");
		String other = syncMapping("OtherTable");
		ok("sync_file_metadata_changes", "{id:" + chosen + "}");
		assertLogged("Remove table definition DroppedTable");
		assertFalse(LOG.toString().contains("OtherTable"));
		// STRING_AGG over all remaining mapping ids has to equal other alone, so only chosen's row
		// was deleted.
		assertEquals(other, Cluster.sql("SELECT STRING_AGG(ID::text, ',') FROM LoadbalancerMetaDataCacheSyncMapping"));
	}

	/**
	 * Inserts a LoadbalancerMetaDataCacheSync row with OPERATION 3 for the table and maps it to
	 * this secondary in one statement through a CTE with RETURNING, and returns the mapping id as
	 * text.
	 */
	static String syncMapping(String table) throws Exception {
		return Cluster.sql("WITH s AS (INSERT INTO LoadbalancerMetaDataCacheSync (OPERATION, TABLE_NAME) VALUES (3, ?) RETURNING ID)"
				+ " INSERT INTO LoadbalancerMetaDataCacheSyncMapping (APPSERVER_ID, CACHE_SYNC_ID) SELECT ?, ID FROM s RETURNING ID", table, secondaryId);
	}
}
