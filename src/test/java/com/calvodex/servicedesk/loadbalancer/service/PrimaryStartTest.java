/*
 * Checks what a primary does as it starts. Each test resets the data, sets the attachment path to
 * a share, registers the primary with a given status and builds its home. It seeds stale rows or
 * files and starts the primary as a process. The test then checks the database, nginx.conf, the
 * properties files and the statuses. @AfterEach stops the process whenever a test got as far as
 * starting it.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class PrimaryStartTest {

	static final String SHARE = "\\\\fileserver/CalvoDex/attachments";
	static final String PATH_DOWN = "The network path for attachments is not reachable";
	Process primary;
	long primaryId;

	@AfterEach
	void stopPrimary() throws Exception {
		if (primary != null) {
			Cluster.stop(primary);
		}
	}

	private Path primaryNode(String status) throws Exception {
		Cluster.resetData();
		Cluster.sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = 'ATTACHMENT_PATH'", SHARE);
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, status);
		return Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
	}

	@Test
	void primaryStartSyncsRowNginxAndSecondariesAndAppliesPendingWork() throws Exception {
		Path home = primaryNode("DISCONNECTED");
		// Stale address in the row, expected to be rewritten to this host's address and port 8080.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET IP_ADDRESS = '127.0.0.9', PORT = 8081 WHERE ID = ?", primaryId);
		long secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		try (Jedis jedis = Cluster.redis()) {
			// The secondary's Redis key lives for 60 seconds, yet it is still expected to end up
			// DISCONNECTED and marked down in nginx.
			jedis.setex("server_" + secondaryId, 60, "Alive");
		}
		// Seeds 30, 16 and 8091, expected in nginx as client_max_body_size 30M,
		// client_header_buffer_size 16K and listen 8091.
		Cluster.sql("UPDATE LoadbalancerDetails SET PARAMVALUE = v.VALUE FROM (VALUES ('post_size', '30'), ('buffer_size', '16'), ('loadbalancer_port', '8091'))"
				+ " AS v(NAME, VALUE) WHERE PARAMETER = v.NAME");
		// Pending cache-sync work for the secondary; both tables must be empty after start.
		Cluster.sql("WITH c AS (INSERT INTO LoadbalancerMetaDataCacheSync (OPERATION, TABLE_NAME) VALUES (1, 'Sample') RETURNING ID)"
				+ " INSERT INTO LoadbalancerMetaDataCacheSyncMapping (APPSERVER_ID, CACHE_SYNC_ID) SELECT ?, ID FROM c", secondaryId);
		Cluster.sql("WITH f AS (INSERT INTO LoadbalancerFileSync (FILE_NAME, OPERATION_ID, FILE_DATA) SELECT 'custom/pending.txt', ID, ? FROM LoadbalancerFileSyncOperation"
				+ " WHERE NAME = 'ENTRY_CREATE' RETURNING ID) INSERT INTO LoadbalancerFileMapping (APPSERVER_ID, FILE_SYNC_ID) SELECT ?, ID FROM f",
				"pending".getBytes(StandardCharsets.UTF_8), primaryId);
		Path nginx = home.resolve("nginx/conf/nginx.conf");
		// Puts the stale address into nginx.conf and adds a secondary upstream line, which start
		// must mark down.
		Files.writeString(nginx, Files.readString(nginx).replace("127.0.0.1:8080;", "127.0.0.9:8081;")
				.replace("upstream secondary {\n", "upstream secondary {\n\t\tserver 127.0.0.2:8080;\n"));
		// Expected to read ignore.scheduler=false after start.
		Files.writeString(home.resolve("conf/system_properties.conf"), "ignore.scheduler=true\n");

		primary = Cluster.start(home, "127.0.0.1", 8080);

		String conf = Files.readString(nginx);
		String host = InetAddress.getLocalHost().getHostAddress();
		String props = Files.readString(home.resolve("conf/nginx_config.properties"));
		assertAll(
				() -> assertEquals("8080", Cluster.sql("SELECT PORT FROM LoadbalancerAppServerDetails WHERE ID = ?", primaryId)),
				() -> assertEquals(host, Cluster.sql("SELECT IP_ADDRESS FROM LoadbalancerAppServerDetails WHERE ID = ?", primaryId)),
				() -> assertFalse(conf.contains("127.0.0.9"), conf),
				() -> assertTrue(conf.contains("server " + host + ":8080;"), conf),
				() -> assertTrue(conf.contains("client_max_body_size 30M;") && conf.contains("client_header_buffer_size 16K;") && conf.contains("listen 8091;"), conf),
				() -> assertTrue(props.contains("attachment_size=50") && props.contains("client_buffer_size=16") && props.contains("loadbalancer_port=8091"), props),
				() -> assertEquals(400, Cluster.call("GET", "127.0.0.1", 8091, "Is_Server_Accessible", null, null).getInt("code")),
				() -> assertEquals("DISCONNECTED", Cluster.status(secondaryId)),
				() -> assertTrue(conf.contains("server 127.0.0.2:8080 down;"), conf),
				() -> assertEquals("0", Cluster.sql("SELECT (SELECT count(*) FROM LoadbalancerMetaDataCacheSync) + (SELECT count(*) FROM LoadbalancerMetaDataCacheSyncMapping)")),
				() -> assertEquals("pending", Cluster.read(home.resolve("custom/pending.txt"))),
				() -> assertEquals("t", Cluster.sql("SELECT IS_SYNCED FROM LoadbalancerFileMapping WHERE APPSERVER_ID = ?", primaryId)),
				() -> assertTrue(Files.readString(home.resolve("conf/system_properties.conf")).contains("ignore.scheduler=false")),
				() -> assertEquals("CONNECTED", Cluster.status(primaryId)),
				() -> assertTrue(Cluster.read(home.resolve("logs/system_log.txt")).contains(PATH_DOWN)));
	}

	@Test
	void haPrimaryStartMovesItsNginxLinesToTheServingNode() throws Exception {
		Path home = primaryNode("CONNECTED");
		// Sets HAMODE to Enabled and every other HA parameter to 127.0.0.7.
		Cluster.sql("UPDATE GlobalConfig SET PARAMVALUE = CASE PARAMETER WHEN 'HAMODE' THEN 'Enabled' ELSE '127.0.0.7' END WHERE CATEGORY = 'HA'");
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET IP_ADDRESS = '127.0.0.9' WHERE ID = ?", primaryId);
		Path nginx = home.resolve("nginx/conf/nginx.conf");
		Files.writeString(nginx, Files.readString(nginx).replace("127.0.0.1:8080;", "127.0.0.9:8080;")
				.replace("$action_route {\n", "$action_route {\n\t\t\"" + primaryId + "\" \"http://127.0.0.9:8080\";\n"));

		primary = Cluster.start(home, "127.0.0.1", 8080);

		String conf = Files.readString(nginx);
		String served = "\"" + primaryId + "\" \"http://" + InetAddress.getLocalHost().getHostAddress() + ":8080\";";
		// The route must point at this host's address, with neither the stale address nor the HA
		// address left anywhere in the file.
		assertTrue(conf.contains(served) && !conf.contains("127.0.0.9") && !conf.contains("127.0.0.7"), conf);
	}

	@Test
	void configuredPrimaryCopiesFoldersToNetworkPath() throws Exception {
		Path home = primaryNode("CONFIGURED");
		Files.writeString(home.resolve("fileAttachments/a.txt"), "attachment");
		Files.writeString(home.resolve("mediaFiles/m.txt"), "media");
		// moveFilesToNetworkPath keeps to destinations whose absolute path starts with the attachment path, which a
		// relative `\\host` path of Linux never does: the path is given absolute here.
		Path share = Files.createDirectories(home.resolve(SHARE).toAbsolutePath());
		Cluster.sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = 'ATTACHMENT_PATH'", share.toString());

		primary = Cluster.start(home, "127.0.0.1", 8080);

		// Waits for either end state, so a failed sync shows up as a status mismatch rather than a
		// timeout.
		Cluster.await(() -> statusIn("CONNECTED", "SYNC_FAILED"), 20000);
		assertEquals("CONNECTED", Cluster.status(primaryId));
		assertEquals("attachment", Cluster.read(share.resolve("fileAttachments/a.txt")));
		assertEquals("media", Cluster.read(share.resolve("mediaFiles/m.txt")));
	}

	@Test
	void primarySyncFailsWhileNetworkPathIsMissing() throws Exception {
		// The share is never created, so the sync can only fail.
		Path home = primaryNode("SYNC_INPROGRESS");

		primary = Cluster.start(home, "127.0.0.1", 8080);

		Cluster.await(() -> statusIn("SYNC_FAILED"), 20000);
		assertEquals("SYNC_FAILED", Cluster.status(primaryId));
	}

	/**
	 * Any error while reading the status counts as no match, so polling goes on.
	 */
	private boolean statusIn(String... statuses) {
		try {
			return List.of(statuses).contains(Cluster.status(primaryId));
		} catch (Exception e) {
			return false;
		}
	}
}
