/*
 * Integration tests for a secondary node's start-up, run against real node processes that share
 * one Redis and one database. Setup registers four servers (a connected primary, a connected
 * secondary, a disconnected one and a configured one), builds homes for three of them, shares the
 * primary's home with the secondary's address, and starts primary and secondary. Tests then read
 * Redis heartbeat keys, database rows and home files to see what the started nodes did. Extra
 * nodes a test starts are stopped in its finally block, and the shared pair is stopped after all
 * tests.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class SecondaryStartTest {

	static Path primaryHome;
	static Path secondaryHome;
	static Path otherHome;
	static Process primary;
	static Process secondary;
	/**
	 * Row ids returned by Cluster.addServer; a server's Redis heartbeat key is built from its id
	 * as server_<id>.
	 */
	static long secondaryId;
	static long otherId;
	static long configuredId;

	@BeforeAll
	static void startPrimaryAndSecondary() throws Exception {
		Cluster.resetData();
		long primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		// Registered and given a home but never started here; the mismatch test launches it on
		// demand to see its start refused.
		otherId = Cluster.addServer("127.0.0.3", 8080, false, "DISCONNECTED");
		// Gets a home only inside aSecondaryNotYetSyncedRunsWithoutTheWatcher, so its CONFIGURED
		// status is what that test exercises.
		configuredId = Cluster.addServer("127.0.0.4", 8080, false, "CONFIGURED");
		primaryHome = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		secondaryHome = Cluster.newNode("secondary", "secondary", "127.0.0.2", 8080, secondaryId);
		// otherHome is not shared in setup, so the first abortedStart in the mismatch test fails
		// on the share check.
		otherHome = Cluster.newNode("other", "secondary", "127.0.0.3", 8080, otherId);
		// The share has to exist before the secondary starts; without it the start aborts the way
		// the unshared other node does.
		Cluster.share(primaryHome, "127.0.0.2", secondaryHome);
		primary = Cluster.start(primaryHome, "127.0.0.1", 8080);
		secondary = Cluster.start(secondaryHome, "127.0.0.2", 8080);
	}

	@AfterAll
	static void stopAll() throws Exception {
		// The secondary is stopped before the primary it reports to.
		Cluster.stop(secondary);
		Cluster.stop(primary);
	}

	@Test
	void secondaryStartChecksWithThePrimaryThenKeepsItsHeartbeat() throws Exception {
		String key = "server_" + secondaryId;
		try (Jedis jedis = Cluster.redis()) {
			// Waits up to 10000 ms for the first heartbeat after start-up.
			Cluster.await(() -> jedis.exists(key), 10000);
			assertEquals("Alive", jedis.get(key));
			// Deleting the key shows the heartbeat is rewritten periodically: it has to reappear
			// within 3000 ms with a fresh expiry.
			jedis.del(key);
			Cluster.await(() -> jedis.exists(key), 3000);
			assertEquals("Alive", jedis.get(key));
			long ttl = jedis.ttl(key);
			// A bound of 7 to 10 fits a key written with a 10 second expiry and read up to about
			// three seconds later.
			assertTrue(ttl > 7 && ttl <= 10, "TTL " + ttl);
		}
		assertTrue(Cluster.read(secondaryHome.resolve("conf/system_properties.conf")).contains("ignore.scheduler=true"));
		assertEquals("127.0.0.1", Cluster.sql("SELECT SERVERNAME FROM ServerStatus WHERE STATUS = 2"));
		// A file written under the secondary's custom folder has to show up as a
		// LoadbalancerFileSync row, which fileSynced polls for.
		Files.writeString(secondaryHome.resolve("custom/secondary-change.txt"), "changed");
		Cluster.await(() -> fileSynced("/custom/secondary-change.txt"), 10000);
		assertTrue(fileSynced("/custom/secondary-change.txt"));
	}

	@Test
	void startAbortsOnAShareBuildOrConnectorMismatch() throws Exception {
		assertTrue(abortedStart().contains("The shared directory is not accessible from the other application server."));
		// Once shared, the next launch gets past the share check to the build-number comparison.
		Cluster.share(primaryHome, "127.0.0.3", otherHome);
		// 13999 makes the build number differ; the next update restores 14000 and changes only
		// PROTOCOL to https, so the third launch fails on the configuration values instead.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET BUILDNUMBER = 13999 WHERE ID = ?", otherId);
		assertTrue(abortedStart().contains("Build number are mismatch in primary and secondary machine."));
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET BUILDNUMBER = 14000, PROTOCOL = 'https' WHERE ID = ?", otherId);
		assertTrue(abortedStart().contains("ERROR: Loadbalancer appserver configuration values are mismatched in database."));
	}

	@Test
	void aSecondaryNotYetSyncedRunsWithoutTheWatcher() throws Exception {
		Path home = Cluster.newNode("configured", "secondary", "127.0.0.4", 8080, configuredId);
		Cluster.share(primaryHome, "127.0.0.4", home);
		Process process = Cluster.start(home, "127.0.0.4", 8080);
		try (Jedis jedis = Cluster.redis()) {
			Cluster.await(() -> jedis.exists("server_" + configuredId), 10000);
			assertTrue(jedis.exists("server_" + configuredId));
			Files.writeString(home.resolve("custom/configured-change.txt"), "changed");
			// This wait is expected to run the full 3000 ms, so await returns quietly on timeout
			// and assertFalse then checks that no sync row appeared.
			Cluster.await(() -> fileSynced("/custom/configured-change.txt"), 3000);
			assertFalse(fileSynced("/custom/configured-change.txt"));
		} finally {
			Cluster.stop(process);
		}
	}

	@Test
	void aSecondaryWhosePortChangedHasThePrimaryMoveItsNginxLine() throws Exception {
		// Stored with port 8081 while the node starts on 8080, so the primary has to correct the
		// stored port.
		long id = Cluster.addServer("127.0.0.5", 8081, false, "CONNECTED");
		// NAME localhost matches the address the home is shared under below.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET NAME = 'localhost' WHERE ID = ?", id);
		Path home = Cluster.newNode("moved", "secondary", "127.0.0.5", 8080, id);
		Cluster.share(primaryHome, "localhost", home);
		Path nginx = primaryHome.resolve("nginx/conf/nginx.conf");
		Files.writeString(nginx, Files.readString(nginx).replace("upstream secondary {\n", "upstream secondary {\n\t\tserver 127.0.0.5:8081;\n"));
		Process process = Cluster.start(home, "127.0.0.5", 8080);
		try {
			assertEquals("8080", Cluster.sql("SELECT PORT FROM LoadbalancerAppServerDetails WHERE ID = ?", id));
			String conf = Files.readString(nginx);
			// The new line is present and the old address gone, so the line was moved rather than
			// a second one added.
			assertTrue(conf.contains("server 127.0.0.5:8080") && !conf.contains("127.0.0.5:8081"), conf);
		} finally {
			Cluster.stop(process);
		}
	}

	/**
	 * Any exception from the query counts as not synced, so await keeps polling instead of
	 * failing.
	 */
	private static boolean fileSynced(String name) {
		try {
			return Cluster.sql("SELECT ID FROM LoadbalancerFileSync WHERE FILE_NAME = ?", name) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Expects the other node's start to end by itself within 30 seconds; a node still running is
	 * stopped before the assertion fails, so no process is left behind, and out.log is returned
	 * for the caller to check which message ended the start.
	 */
	private static String abortedStart() throws Exception {
		Process process = Cluster.launch(otherHome);
		boolean ended = process.waitFor(30, TimeUnit.SECONDS);
		if (!ended) {
			Cluster.stop(process);
		}
		assertTrue(ended, "start not aborted");
		return Files.readString(otherHome.resolve("logs/out.log"));
	}
}
