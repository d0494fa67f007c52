/*
 * Integration tests for what stopping a node does to the cluster, run in a fixed order because
 * each test stops processes the next ones rely on being gone. Setup points GlobalConfig's Redis
 * port at 6390, sets the heartbeat alive time to 60 seconds, registers a primary and two
 * secondaries (one on the primary's host at port 8081), seeds the primary's nginx upstream with
 * both secondaries, and starts all three. Tests then check database status, nginx.conf lines and
 * which ports still answer after each stop.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStopTest {

	/**
	 * Redis port written to GlobalConfig in setup; tests connect to it directly and expect the
	 * primary's stop to close it.
	 */
	static final int REDIS_PORT = 6390;
	static Path primaryHome;
	static Path nginxConf;
	static Process primary;
	static Process secondary;
	static Process other;
	static long primaryId;
	static long secondaryId;
	static long otherId;

	@BeforeAll
	static void startCluster() throws Exception {
		Cluster.resetData();
		Cluster.sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = 'RedisCache' AND PARAMETER = 'REDIS_PORT'", String.valueOf(REDIS_PORT));
		Cluster.sql("UPDATE LoadbalancerDetails SET PARAMVALUE = '60' WHERE PARAMETER = 'heartbeat_alive_time_in_second'");
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		// Same host as the primary but port 8081; it is started while registered DISCONNECTED, and
		// the first test sets it CONNECTED before stopping it.
		secondaryId = Cluster.addServer("127.0.0.1", 8081, false, "DISCONNECTED");
		otherId = Cluster.addServer("127.0.0.2", 8080, false, "DISCONNECTED");
		// Named localhost to match the address its home is shared under below.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET NAME = 'localhost' WHERE ID = ?", secondaryId);
		primaryHome = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		nginxConf = primaryHome.resolve("nginx/conf/nginx.conf");
		// Both secondaries get a server line in the upstream block, so each stop can be seen as a
		// trailing down flag.
		Files.writeString(nginxConf, Files.readString(nginxConf).replace("upstream secondary {\n", "upstream secondary {\n\t\tserver 127.0.0.1:8081;\n\t\tserver 127.0.0.2:8080;\n"));
		Path secondaryHome = Cluster.newNode("secondary", "secondary", "127.0.0.1", 8081, secondaryId);
		Path otherHome = Cluster.newNode("other", "secondary", "127.0.0.2", 8080, otherId);
		Cluster.share(primaryHome, "localhost", secondaryHome);
		Cluster.share(primaryHome, "127.0.0.2", otherHome);
		primary = Cluster.start(primaryHome, "127.0.0.1", 8080);
		secondary = Cluster.start(secondaryHome, "127.0.0.1", 8081);
		other = Cluster.start(otherHome, "127.0.0.2", 8080);
	}

	@AfterAll
	static void stopAll() throws Exception {
		// Stops whatever is still alive, including the primary restarted by the third test; the
		// null check covers a setup that failed part way.
		for (Process process : new Process[] {primary, secondary, other}) {
			if (process != null && process.isAlive()) {
				Cluster.stop(process);
			}
		}
		// nginx is stopped on its own with -s stop from the primary's nginx directory, since the
		// maintenance-mode test leaves it running after the primary has stopped.
		new ProcessBuilder(Cluster.ROOT.resolve("stubs/bin/sdp_nginx.exe").toString(), "-s", "stop")
				.directory(primaryHome.resolve("nginx").toFile()).start().waitFor();
	}

	@Test
	@Order(1)
	void aStoppingSecondaryIsMarkedDownByItsAddress() throws Exception {
		try (Jedis jedis = new Jedis("127.0.0.1", REDIS_PORT)) {
			jedis.auth("sdpredis");
			// Waits for the secondary's heartbeat so it has finished starting before it is
			// stopped.
			Cluster.await(() -> jedis.exists("server_" + secondaryId), 10000);
		}
		// Forces CONNECTED so the DISCONNECTED read after the stop comes from the stop itself.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET STATUSID = (SELECT ID FROM LoadbalancerStatusDefinition WHERE NAME = 'CONNECTED') WHERE ID = ?", secondaryId);
		Cluster.stop(secondary);
		assertEquals("DISCONNECTED", Cluster.status(secondaryId));
		assertTrue(Cluster.read(nginxConf).contains("\tserver 127.0.0.1:8081 down;"));
	}

	@Test
	@Order(2)
	void aStoppingPrimaryStopsNginxItsSecondariesAndItsRedis() throws Exception {
		assertTrue(Cluster.answers("127.0.0.1", 8090));
		// Gives the primary's stop a CONNECTED secondary to shut down and flag down in nginx.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET STATUSID = (SELECT ID FROM LoadbalancerStatusDefinition WHERE NAME = 'CONNECTED') WHERE ID = ?", otherId);
		Cluster.stop(primary);
		// Stopping the primary has to make the other secondary exit by itself within 30 seconds.
		assertTrue(other.waitFor(30, TimeUnit.SECONDS));
		assertEquals("DISCONNECTED", Cluster.status(primaryId));
		assertEquals("DISCONNECTED", Cluster.status(otherId));
		// The exact tab-indented line with its newline checks that the seeded line itself got the
		// down flag.
		assertTrue(Cluster.read(nginxConf).contains("\t\tserver 127.0.0.2:8080 down;\n"));
		assertFalse(Cluster.answers("127.0.0.1", 8090));
		assertEquals("false", Cluster.configValue("is_server_started"));
		assertFalse(Cluster.answers("127.0.0.1", REDIS_PORT));
	}

	@Test
	@Order(3)
	void inMaintenanceModeAStoppingPrimaryReloadsNginx() throws Exception {
		// Set in the database before the primary is restarted.
		Cluster.sql("UPDATE LoadbalancerDetails SET PARAMVALUE = 'true' WHERE PARAMETER = 'is_maintenance_mode'");
		primary = Cluster.start(primaryHome, "127.0.0.1", 8080);
		Path pid = primaryHome.resolve("nginx/logs/nginx.pid");
		// Waits for both the start message and a non-blank nginx pid file, since the pid is read
		// next.
		Cluster.await(() -> Cluster.read(primaryHome.resolve("logs/out.log")).contains("Server Started") && !Cluster.read(pid).isBlank(), 30000);
		ProcessHandle nginx = ProcessHandle.of(Long.parseLong(Cluster.read(pid).trim())).orElseThrow();
		// An nginx reload replaces the worker processes while the master keeps its pid, so a
		// changed worker set marks a reload rather than a stop.
		Set<Long> workers = workers(nginx);
		Cluster.stop(primary);
		Cluster.await(() -> !workers.equals(workers(nginx)), 5000);
		assertNotEquals(workers, workers(nginx));
		// Unlike the stop in the second test, nginx still answers and is_server_started stays
		// true.
		assertTrue(Cluster.answers("127.0.0.1", 8090));
		assertEquals("true", Cluster.configValue("is_server_started"));
	}

	/**
	 * Pids of the nginx master's direct children, collected into a set so their order does not
	 * matter.
	 */
	private static Set<Long> workers(ProcessHandle nginx) {
		return nginx.children().map(ProcessHandle::pid).collect(Collectors.toSet());
	}
}
