/*
 * Checks on a primary node with its nginx running that LoadbalancerLogsRotateTask archives the
 * access and error logs into timestamped files, drops older archives, makes nginx reopen fresh
 * logs and records completion in the system log. It also checks that the task changes nothing
 * while the primary's server row is DELETED. Both tests share the nginx process and node home set
 * up once in primaryWithNginxRunning, and stopNginx stops that process after the last test.
 */
package com.calvodex.servicedesk.loadbalancer.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogsRotateTaskTest {

	static Path home;
	static Path logs;
	static long primaryId;

	@BeforeAll
	static void primaryWithNginxRunning() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		home = Cluster.newNode("rotate", "primary", "127.0.0.1", 8080, primaryId);
		Cluster.useHome(home);
		logs = home.resolve("nginx/logs");
		nginx();
		// Polls, with a limit of 5000, until nginx answers on port 8090, so the first request of a
		// test is not sent before nginx listens.
		Cluster.await(() -> Cluster.answers("127.0.0.1", 8090), 5000);
	}

	@AfterAll
	static void stopNginx() throws Exception {
		// Stops nginx with the same executable and working folder that started it.
		nginx("-s", "stop");
	}

	@Test
	void logsArchivedOldArchivesPrunedAndNginxReopened() throws Exception {
		// Seeds one older archive per kind; the assertions below expect exactly one archive
		// afterwards, so these files must be pruned.
		Files.writeString(Files.createDirectories(logs.resolve("access_logs")).resolve("access_log_old.log"), "old");
		Files.writeString(Files.createDirectories(logs.resolve("error_logs")).resolve("error_log_old.log"), "old");
		// A clean-up interval of 0 makes the seeded archives count as old enough to delete in this
		// run.
		AELoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("clean_up_interval", "0");
		request("/before-rotation");
		// Waits until nginx has written the line, because it can log after the response has been
		// returned.
		Cluster.await(() -> Cluster.read(logs.resolve("access.log")).contains("before-rotation"), 5000);
		new LoadbalancerLogsRotateTask().executeTask(null);
		for (String kind : List.of("access", "error")) {
			List<Path> archives = list(logs.resolve(kind + "_logs"));
			assertEquals(1, archives.size(), archives.toString());
			// An archive name has the form access_log_YYYY-MM-DD_hh-mm-ss.log, with the same form
			// for error_log.
			assertTrue(archives.get(0).getFileName().toString().matches(kind + "_log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"), archives.toString());
			assertTrue(Cluster.read(archives.get(0)).contains("before-rotation"), kind);
		}
		request("/after-rotation");
		Cluster.await(() -> Cluster.read(logs.resolve("access.log")).contains("after-rotation"), 5000);
		String reopened = Cluster.read(logs.resolve("access.log"));
		// If nginx had kept writing to the renamed file, after-rotation would be missing here or
		// before-rotation would still be present.
		assertTrue(reopened.contains("after-rotation") && !reopened.contains("before-rotation"), reopened);
		assertEquals("true", Cluster.configValue("is_server_started"));
		assertTrue(Cluster.read(home.resolve("logs/system_log.txt")).contains("Loadbalancer logs rotation completed."));
	}

	@Test
	void nothingRotatedWhileTheLoadBalancerIsOff() throws Exception {
		// With the primary marked DELETED the load balancer counts as off; the finally block
		// restores CONNECTED so the other test, whatever its order, finds it on.
		AELoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(primaryId, "DELETED");
		try {
			request("/while-off");
			Cluster.await(() -> Cluster.read(logs.resolve("access.log")).contains("while-off"), 5000);
			String before = state();
			new LoadbalancerLogsRotateTask().executeTask(null);
			assertEquals(before, state());
		} finally {
			AELoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(primaryId, "CONNECTED");
		}
	}

	/**
	 * Joins every path under logs in sorted order with the system log text and the
	 * is_server_started value, so any file created or renamed, any new log line or any flag change
	 * alters the result.
	 */
	private static String state() throws Exception {
		try (Stream<Path> files = Files.walk(logs)) {
			return files.map(Path::toString).sorted().collect(Collectors.joining("\n")) + Cluster.read(home.resolve("logs/system_log.txt")) + Cluster.configValue("is_server_started");
		}
	}

	private static List<Path> list(Path folder) throws Exception {
		try (Stream<Path> files = Files.list(folder)) {
			return files.collect(Collectors.toList());
		}
	}

	/**
	 * Reading the response code sends the request and waits for the answer; the body is ignored.
	 */
	private static void request(String path) throws Exception {
		((HttpURLConnection) new URL("http", "127.0.0.1", 8090, path).openConnection()).getResponseCode();
	}

	/**
	 * Runs the nginx executable from the project root in the node's nginx folder with the given
	 * arguments, shares this JVM's console and waits for the process to exit.
	 */
	private static void nginx(String... args) throws Exception {
		new ProcessBuilder(Stream.concat(Stream.of(Cluster.ROOT.resolve("stubs/bin/sdp_nginx.exe").toString()), Stream.of(args)).toList()).directory(home.resolve("nginx").toFile()).inheritIO().start().waitFor();
	}
}
