/*
 * Starts nodes whose load-balancer configuration no longer matches the database. Each test resets
 * the data, builds homes whose own row is missing or DELETED and launches them as processes. It
 * expects a nonzero exit with a known message in logs/out.log and the backup files restored. The
 * standalone tests start and stop a node whose attachment path points at a share. They check that
 * the share's files come back only when the primary row is DELETED.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LeftoverConfigurationStartTest {

	static final String REMOVED = "Load balancer configuration is removed. Restart server to run on standalone mode.";
	static final String NOT_FOUND = "Load balancer configuration is not found in database and the configuration files are reverted.";
	/**
	 * Contents written to the backuplb-* files, which a reverted node must restore.
	 */
	static final String NGINX_BACKUP = "# nginx.conf before the load balancer\n";
	static final String CONFIG_BACKUP = "<extended-configuration/>\n";

	@BeforeEach
	void resetData() throws Exception {
		Cluster.resetData();
	}

	@Test
	void missingRowAndDeletedSecondaryRevertFilesAndAbortStart() throws Exception {
		Cluster.addServer("127.0.0.3", 8080, true, "CONNECTED");
		long deleted = Cluster.addServer("127.0.0.2", 8080, false, "DELETED");
		// deleted + 100 has no row, so the primary node's own row is missing.
		Path primary = node("primary", deleted + 100);
		Path secondary = node("secondary", deleted);
		Process primaryRun = Cluster.launch(primary);
		Process secondaryRun = Cluster.launch(secondary);

		assertRevertedAndAborted(primaryRun, primary, true);
		assertRevertedAndAborted(secondaryRun, secondary, false);
		// The secondary's DELETED row is gone after its start.
		assertEquals("0", Cluster.sql("SELECT count(*) FROM LoadbalancerAppServerDetails WHERE ID = ?", deleted));
	}

	@Test
	void enabledOnlyInFileAbortsStart() throws Exception {
		long deletedPrimary = Cluster.addServer("127.0.0.1", 8080, true, "DELETED");
		// Id deletedPrimary + 1 has no row, which gives the NOT_FOUND message instead of REMOVED.
		Path secondary = Cluster.newNode("secondary", "secondary", "127.0.0.1", 8080, deletedPrimary + 1);
		assertAborted(Cluster.launch(secondary), secondary, NOT_FOUND);
	}

	@Test
	void standaloneStartAfterPrimaryDeletedMovesFilesBack() throws Exception {
		Path home = standaloneWithShare("DELETED");
		assertEquals("attachment", Cluster.read(home.resolve("fileAttachments/a.txt")));
		assertEquals("media", Cluster.read(home.resolve("mediaFiles/m.txt")));
	}

	@Test
	void standaloneStartLeavesNetworkPathWhilePrimaryIsNotDeleted() throws Exception {
		Path home = standaloneWithShare("CONNECTED");
		assertFalse(Files.exists(home.resolve("fileAttachments/a.txt")));
	}

	private static Path standaloneWithShare(String primaryStatus) throws Exception {
		// Points the attachment path at the share that is created inside this home below.
		Cluster.sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = 'ATTACHMENT_PATH'", PrimaryStartTest.SHARE);
		Cluster.addServer("127.0.0.3", 8080, true, primaryStatus);
		Path home = Cluster.newNode("standalone", "standalone", "127.0.0.1", 8080, null);
		Path share = Files.createDirectories(home.resolve(PrimaryStartTest.SHARE));
		Files.writeString(Files.createDirectories(share.resolve("fileAttachments")).resolve("a.txt"), "attachment");
		Files.writeString(Files.createDirectories(share.resolve("mediaFiles")).resolve("m.txt"), "media");
		// A start and a stop, so whatever the start moves is on disk before the assertions.
		Cluster.stop(Cluster.start(home, "127.0.0.1", 8080));
		return home;
	}

	private static Path node(String role, long id) throws Exception {
		Path home = Cluster.newNode(role, role, "127.0.0.1", 8080, id);
		Files.writeString(home.resolve("nginx/conf/backuplb-nginx.conf"), NGINX_BACKUP);
		Files.writeString(home.resolve("conf/backuplb-customer-config.xml"), CONFIG_BACKUP);
		return home;
	}

	private static void assertAborted(Process run, Path home, String message) throws Exception {
		// true means the process exited within 60 seconds.
		assertTrue(run.waitFor(60, TimeUnit.SECONDS));
		assertNotEquals(0, run.exitValue());
		String out = Cluster.read(home.resolve("logs/out.log"));
		assertTrue(out.contains(message), out);
	}

	private static void assertRevertedAndAborted(Process run, Path home, boolean primary) throws Exception {
		assertAborted(run, home, REMOVED);
		assertAll(
				() -> assertFalse(Files.exists(home.resolve("conf/nginx_config.properties"))),
				() -> assertEquals(CONFIG_BACKUP, Cluster.read(home.resolve("conf/customer-config.xml"))),
				() -> assertEquals(primary, NGINX_BACKUP.equals(Cluster.read(home.resolve("nginx/conf/nginx.conf")))));
	}
}
