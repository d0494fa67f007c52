/*
 * Sets up cache synchronisation with this JVM as the secondary. Setup registers a primary and a
 * secondary row and builds both node homes. It puts an empty Inet_Address_Map into the common
 * cache, serves HTTP here and then starts the primary as a separate process. It marks the
 * secondary CONNECTED in the table and as "Alive" in Redis. Each test then polls this JVM's caches
 * for the effect of the primary's work. main is the entry point of a child JVM that performs role
 * changes from the primary's home.
 */
package com.calvodex.servicedesk.loadbalancer.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * This JVM is the CONNECTED secondary whose caches the primary app server process (and, for roles, a JVM of the
 * primary's node that changes roles) keeps in step.
 */
class CacheSyncTest {

	static Path primaryHome;
	static Process primary;
	static Tomcat served;

	@BeforeAll
	static void serveHereThenStartPrimary() throws Exception {
		Cluster.resetData();
		long primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		long secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		primaryHome = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		// custom/mirror is the folder that the table-announcement test writes into on the primary.
		Files.createDirectories(primaryHome.resolve("custom/mirror"));
		Files.createDirectories(primaryHome.resolve("conf/Catalina/localhost"));
		Cluster.useHome(Cluster.newNode("secondary", "secondary", "127.0.0.2", 8080, secondaryId));
		// Seeded before the primary starts, so the first test can watch it disappear.
		CacheUtil.addToCommonCache("Inet_Address_Map", new HashMap<>(), null);
		served = Cluster.serve("127.0.0.2", 8080);
		primary = Cluster.start(primaryHome, "127.0.0.1", 8080);
		// The CONNECTED status and the "server_<id>" Redis key are set only once the primary
		// process is up.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET STATUSID = (SELECT ID FROM LoadbalancerStatusDefinition WHERE NAME = 'CONNECTED') WHERE ID = ?", secondaryId);
		try (Jedis jedis = Cluster.redis()) {
			jedis.set("server_" + secondaryId, "Alive");
		}
	}

	@AfterAll
	static void stopPrimary() throws Exception {
		served.stop();
		served.destroy();
		Cluster.stop(primary);
	}

	@Test
	void aKeyThePrimaryRemovesAsItStartsIsRemovedHere() throws Exception {
		// Polls for up to 10 seconds.
		Cluster.await(() -> CacheUtil.getFromCommonCache("Inet_Address_Map", null, false) == null, 10000);
		assertNull(CacheUtil.getFromCommonCache("Inet_Address_Map", null, false));
	}

	@Test
	void tablesNewlyCachedAreAnnouncedAndWritesToThemRemoveTheirEntriesHere() throws Exception {
		// Ties the "lbtest" entry to table LoadbalancerFileSync, so a write to that table should
		// drop the entry here.
		CacheUtil.addToCache("lbtest", "cached", List.of("LoadbalancerFileSync"));
		Path mirrored = primaryHome.resolve("custom/mirror/m.txt");
		// Every poll rewrites m.txt with a new nanoTime value, so the primary keeps seeing fresh
		// changes until the entry is gone.
		Cluster.await(() -> {
			try {
				Files.writeString(mirrored, String.valueOf(System.nanoTime()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return CacheUtil.getFromCache("lbtest") == null;
		}, 10000);
		assertNull(CacheUtil.getFromCache("lbtest"));
		// LoadbalancerFileSyncOperation must also reach the list of cached tables.
		Cluster.await(() -> LoadbalancerUtil.getInstance().getMickeyCachedTableList().contains("LoadbalancerFileSyncOperation"), 5000);
		assertTrue(LoadbalancerUtil.getInstance().getMickeyCachedTableList().contains("LoadbalancerFileSyncOperation"));
	}

	@Test
	void roleChangesOnThePrimaryUpdateTheRoleCachesHere() throws Exception {
		// Helpdesk 1 matches the key of the role maps that the child JVM changes.
		MDHThreadLocal.setHelpdeskId(1L);
		// Starts from {1: {7, 8}}; the child removes user 7, which leaves {8}.
		CacheUtil.addToCache("changeRoleModifiedUsers", "role", new HashMap<>(Map.of(1L, new HashSet<>(Set.of(7L, 8L)))), null);
		// Child JVM on the same classpath runs main with the primary's home and writes its output
		// to logs/roles.log.
		Process sender = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				CacheSyncTest.class.getName(), primaryHome.toString()).redirectErrorStream(true).redirectOutput(primaryHome.resolve("logs/roles.log").toFile()).start();
		// Exit code 0 means main reached System.exit(0); an uncaught exception would end it with a
		// nonzero code.
		assertEquals(0, sender.waitFor());
		assertEquals(Set.of(5L, 6L), ((Map<?, ?>) CacheUtil.getFromCache("releaseRoleModifiedUsers", "role", null, false)).get(1L));
		assertEquals(Set.of(8L), ((Map<?, ?>) CacheUtil.getFromCache("changeRoleModifiedUsers", "role", null, false)).get(1L));
	}

	/**
	 * The primary's node changing roles of helpdesk 1, as the host calls the module: users 5 and 6 of the release
	 * module updated, user 7 of the change module removed.
	 */
	public static void main(String[] args) {
		Cluster.useHome(Path.of(args[0]));
		MDHThreadLocal.setHelpdeskId(1L);
		// Release users 5 and 6 become {1: {5, 6}} in releaseRoleModifiedUsers here.
		LoadbalancerUtil.getInstance().roleModificationSyncToServers("RELEASE", Set.of(5L, 6L), null);
		LoadbalancerUtil.getInstance().roleModificationSyncToServers("CHANGE", null, 7L);
		// Exits explicitly, so that threads left running do not keep the child alive.
		System.exit(0);
	}
}
