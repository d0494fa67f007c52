package com.calvodex.servicedesk.loadbalancer.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

/**
 * This JVM is the primary; its heartbeat tracker runs once before the tests. The CONNECTED secondary at 127.0.0.4
 * is a listener that records what it is told.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrimaryHeartBeatTrackerTest {

	static Path home;
	/**
	 * lostId is CONNECTED without a heartbeat, backId is DISCONNECTED with one, configuredId is
	 * CONFIGURED with one, and liveId is CONNECTED with one and is the listener.
	 */
	static long lostId, backId, configuredId, liveId;
	/**
	 * Copy-on-write because the HttpServer's handler thread appends calls while the test thread
	 * reads and clears the list.
	 */
	static final List<JSONObject> told = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void runTrackerOnPrimary() throws Exception {
		Cluster.resetData();
		long primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		lostId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		backId = Cluster.addServer("127.0.0.3", 8080, false, "DISCONNECTED");
		configuredId = Cluster.addServer("127.0.0.3", 8081, false, "CONFIGURED");
		liveId = Cluster.addServer("127.0.0.4", 8080, false, "CONNECTED");
		home = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		Path nginx = home.resolve("nginx/conf/nginx.conf");
		// Adds the lost secondary to the upstream block so the tracker has a line to mark; this
		// relies on the template containing "upstream secondary {" followed by a newline.
		Files.writeString(nginx, Files.readString(nginx).replace("upstream secondary {\n", "upstream secondary {\n\t\tserver 127.0.0.2:8080;\n"));
		// Every secondary except lostId gets a heartbeat; the primary gets none.
		alive(backId, configuredId, liveId);
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.4", 8080), 0);
		peer.createContext("/", exchange -> {
			// Each call becomes one JSON object holding the handshake_token header and every query
			// and form parameter. Values are URL-decoded and keys are not; a pair without "=" is
			// stored with an empty value.
			JSONObject call = new JSONObject().put("token", exchange.getRequestHeaders().getFirst("handshake_token"));
			for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).split("&")) {
				String[] kv = pair.split("=", 2);
				call.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
			told.add(call);
			// A length of 0 sends the body chunked, so a reply of any size can follow.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"status\":\"success\"}".getBytes(UTF_8));
			exchange.close();
		});
		peer.start();
		// Makes this node's home current before the tracker runs, so it reads and edits this
		// node's files.
		Cluster.useHome(home);
		new PrimaryHeartBeatTracker().run();
	}

	@Test
	@Order(1)
	void aConnectedSecondaryWithoutHeartbeatIsDisconnectedDownQueuedAndAnnounced() throws Exception {
		assertEquals("DISCONNECTED", Cluster.status(lostId));
		assertTrue(Files.readString(home.resolve("nginx/conf/nginx.conf")).contains("\t\tserver 127.0.0.2:8080 down;\n"));
		assertTrue(LoadbalancerUtil.getInstance().getPendingSyncCacheList().containsKey(lostId));
		// The system log must hold exactly one down notice after the first run.
		assertEquals(1, notices());
		assertTrue(LoadbalancerUtil.getInstance().isAnySecondaryServerDown());
		assertEquals("CONNECTED", Cluster.status(liveId));
		// Exactly one notify_to_server call reaches the listener, addressed by its token to
		// liveId, with value=true.
		assertEquals(List.of("notify_to_server {notify_to_all=true, reason=SecondaryServerDown, value=true} to " + liveId), calls());
	}

	@Test
	@Order(2)
	void aSecondaryWhoseHeartbeatIsBackIsLeftAsItIsWithoutLicence() throws Exception {
		// A heartbeat alone moves neither status on in this run: DISCONNECTED stays DISCONNECTED
		// and CONFIGURED stays CONFIGURED.
		assertEquals("DISCONNECTED", Cluster.status(backId));
		assertEquals("CONFIGURED", Cluster.status(configuredId));
	}

	@Test
	@Order(3)
	void cacheRemovalsForALostSecondaryAreQueuedOnThePrimary() {
		// With helpdesk id 1 set, the assertion expects one removal by key to be queued both as
		// "lbkey" and as "lbkey-1".
		MDHThreadLocal.setHelpdeskId(1L);
		CacheUtil.addToCache("lbkey", "value", List.of("LbTable"));
		CacheManager.getCacheRepository().removeCachedData("lbkey");
		CacheManager.getCacheRepository().removeCachedData(List.of("LbTable"));
		assertEquals(Set.of("lbkey", "lbkey-1"), LoadbalancerUtil.getInstance().getPendingSyncCacheList().get(lostId).get("pending_remove_cache"));
		assertEquals(Set.of("LbTable"), LoadbalancerUtil.getInstance().getPendingSyncCacheList().get(lostId).get("pending_remove_cache_table"));
	}

	@Test
	@Order(4)
	void theBannerFlagAndNoticeChangeOnlyWhenTheSecondariesDo() throws Exception {
		// Clears the record so calls() reports only what this run sends.
		told.clear();
		// A run with no change in the secondaries must add no notice, keep the flag and send
		// nothing.
		new PrimaryHeartBeatTracker().run();
		assertEquals(1, notices());
		assertTrue(LoadbalancerUtil.getInstance().isAnySecondaryServerDown());
		assertEquals(List.of(), calls());
		// Forces both servers to CONNECTED and gives them heartbeats, so no secondary is down; the
		// next run must clear the flag and tell the listener value=false without writing a second
		// notice.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET STATUSID = (SELECT ID FROM LoadbalancerStatusDefinition WHERE NAME = 'CONNECTED') WHERE ID IN (?, ?)", lostId, backId);
		alive(lostId, backId);
		new PrimaryHeartBeatTracker().run();
		assertFalse(LoadbalancerUtil.getInstance().isAnySecondaryServerDown());
		assertEquals(1, notices());
		assertEquals(List.of("notify_to_server {notify_to_all=true, reason=SecondaryServerDown, value=false} to " + liveId), calls());
	}

	/**
	 * Writing "Alive" under server_<id> is what counts as a heartbeat for that server.
	 */
	private static void alive(long... ids) {
		try (Jedis jedis = Cluster.redis()) {
			for (long id : ids) {
				jedis.set("server_" + id, "Alive");
			}
		}
	}

	/**
	 * Counts system log lines that contain the localized secondary-server-down text, so the count
	 * does not depend on the wording.
	 */
	private static long notices() throws Exception {
		String notice = ResourceBundle.getBundle("LoadbalancerMessages").getString("lb.notification.secondary-server-down");
		return Cluster.read(home.resolve("logs/system_log.txt")).lines().filter(line -> line.contains(notice)).count();
	}

	/**
	 * The notify_to_server calls the listener got: action, input and the server their token is for.
	 */
	private static List<String> calls() {
		// The TreeMap sorts input_data by key, so the string compared in the assertions does not
		// depend on JSON order; the token is looked up in the external cache to get the target
		// server id from its "to" field.
		return told.stream().filter(call -> "notify_to_server".equals(call.getString("action")))
				.map(call -> "notify_to_server " + new TreeMap<>(new JSONObject(call.getString("input_data")).toMap()) + " to "
						+ ((JSONObject) ExternalCacheRepositoryImpl.getInstance().getFromCache(call.getString("token"))).getLong("to"))
				.toList();
	}
}
