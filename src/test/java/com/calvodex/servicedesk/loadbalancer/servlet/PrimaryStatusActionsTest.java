package com.calvodex.servicedesk.loadbalancer.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Status and membership actions the primary answers; this JVM is the primary. */
class PrimaryStatusActionsTest {

	static final LoadbalancerUtil LB = LoadbalancerUtil.getInstance();
	/**
	 * Without a WHERE clause it updates every row; callers append a WHERE clause or extra SET
	 * columns.
	 */
	static final String STATUS = "UPDATE LoadbalancerAppServerDetails SET STATUSID = (SELECT ID FROM LoadbalancerStatusDefinition WHERE NAME = ?)";
	static Path home;
	static long primaryId;
	static long secondaryId;
	static long otherId;

	@BeforeAll
	static void servePrimary() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		otherId = Cluster.addServer("127.0.0.3", 8080, false, "CONNECTED");
		home = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		Cluster.useHome(home);
		Cluster.serve("127.0.0.1", 8080);
	}

	@BeforeEach
	void connectAll() throws Exception {
		Cluster.sql(STATUS + ", PORT = 8080", "CONNECTED");
		String conf = Files.readString(Cluster.ROOT.resolve("src/main/resources/nginx.conf"));
		// Starts from the resource template rather than the current file, so down flags written by
		// an earlier test are dropped.
		Files.writeString(nginx(), conf.replace("upstream secondary {", "upstream secondary {\n\t\tserver 127.0.0.2:8080;\n\t\tserver 127.0.0.3:8080;"));
		LB.setExternalCacheServerRunning(true);
	}

	static Path nginx() {
		return home.resolve("nginx/conf/nginx.conf");
	}

	static String send(String action, String params) {
		// A null params string sends no JSON body.
		return LB.notifyToOtherAppServer(action, "http", "127.0.0.1", 8080, params == null ? null : new JSONObject(params), null, true, otherId, primaryId).toString();
	}

	@Test
	void buildNumberIsAnsweredByAConnectedPrimaryOnly() throws Exception {
		assertTrue(send("validate_task", null).contains("success"));
		// The asking secondary is named by its APPSERVER_ID, not its row id.
		String asked = "{secondaryid:'" + Cluster.sql("SELECT APPSERVER_ID FROM LoadbalancerAppServerDetails WHERE ID = ?", otherId) + "'}";
		// Once the primary's own row is DISCONNECTED, it has to refuse the build number.
		Cluster.sql(STATUS + " WHERE ID = ?", "DISCONNECTED", primaryId);
		assertEquals("{\"status\":\"failure\"}", send("get_primary_build_number", asked));
	}

	@Test
	void serverDownNotifyAnnouncesAConnectedServerAndUnqueuesAnotherOne() throws Exception {
		assertTrue(send("server_down_notify", "{secondary_id:" + secondaryId + "}").contains("success"));
		assertTrue(Cluster.read(home.resolve("logs/system_log.txt")).contains("secondary application servers of the load balancer are down"));
		// Queues the secondary for pending sync, so the second notice has to take it off that
		// list.
		LB.addServerInPendingSync(secondaryId);
		send("server_down_notify", "{secondary_id:" + secondaryId + "}");
		assertFalse(LB.getPendingSyncCacheList().containsKey(secondaryId));
	}

	@Test
	void cacheServerDownStopsCacheSyncAndDisablesEverySecondary() throws Exception {
		// The CacheServerDown reason has to clear the external-cache flag, disconnect both
		// secondaries and flag them down in nginx.
		assertTrue(send("notify_to_server", "{notify_to_all:false,reason:CacheServerDown}").contains("success"));
		assertFalse(LB.isExternalCacheServerRunning());
		assertEquals("DISCONNECTED", Cluster.status(secondaryId));
		assertEquals("DISCONNECTED", Cluster.status(otherId));
		assertTrue(Files.readString(nginx()).contains("server 127.0.0.3:8080 down;"));
	}
}
