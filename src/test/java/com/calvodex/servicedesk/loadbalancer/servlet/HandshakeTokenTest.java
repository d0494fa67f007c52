package com.calvodex.servicedesk.loadbalancer.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class HandshakeTokenTest {

	static Process primary;
	static long primaryId;
	static long secondaryId;

	@BeforeAll
	static void startPrimary() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		primary = Cluster.start(Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId), "127.0.0.1", 8080);
		Cluster.useHome(Cluster.newNode("secondary", "secondary", "127.0.0.2", 8080, secondaryId));
	}

	@AfterAll
	static void stopPrimary() throws Exception {
		Cluster.stop(primary);
	}

	static void assertRefused(JSONObject answer) {
		assertEquals(400, answer.getInt("code"));
		assertEquals(400, answer.getJSONObject("body").getInt("statuscode"));
		assertEquals("Unknown action specified", answer.getJSONObject("body").getString("status"));
	}

	@Test
	void aTokenOpensOneCallOnly() throws Exception {
		// Token from the secondary for the primary, with the ids in that order.
		String token = LoadbalancerUtil.getInstance().generateHandshakeToken(secondaryId, primaryId);
		JSONObject first = Cluster.call("GET", "127.0.0.1", 8080, "Is_Server_Accessible", null, token);
		assertEquals(200, first.getInt("code"));
		assertEquals("success", first.getJSONObject("body").getString("status"));
		// The same token on a second call is refused, so a token is spent by its first accepted
		// use.
		assertRefused(Cluster.call("GET", "127.0.0.1", 8080, "Is_Server_Accessible", null, token));
	}

	@Test
	void postAndPutRefuseACallWithoutToken() throws Exception {
		assertRefused(Cluster.call("POST", "127.0.0.1", 8080, "remove_cache", new JSONObject().put("cache_key", "k"), null));
		assertRefused(Cluster.call("PUT", "127.0.0.1", 8080, "sync_inactive_sessions", new JSONObject().put("ssoId", "s").put("operation", "add"), null));
	}

	@Test
	void fileSyncRefusesACallWithoutToken() throws Exception {
		assertRefused(Cluster.call("GET", "127.0.0.1", 8080, "sync_file_metadata_changes", null, null));
	}

	@Test
	void aTokenForAnotherServerIsRefusedAndLeftForIt() throws Exception {
		// Ids swapped, so the token is meant for the secondary while it is sent to the primary.
		String token = LoadbalancerUtil.getInstance().generateHandshakeToken(primaryId, secondaryId);
		assertRefused(Cluster.call("GET", "127.0.0.1", 8080, "Is_Server_Accessible", null, token));
		try (Jedis redis = Cluster.redis()) {
			// The refused token is still a Redis key, so the primary did not consume a token
			// addressed to another server.
			assertTrue(redis.exists(token));
		}
	}

	@Test
	void anUnknownActionFailsEvenWithAToken() throws Exception {
		// With a valid token the action lookup itself fails, answered as failure rather than as
		// the refusal.
		JSONObject answer = Cluster.call("GET", "127.0.0.1", 8080, "no_such_action", null, LoadbalancerUtil.getInstance().generateHandshakeToken(secondaryId, primaryId));
		assertEquals("failure", answer.getJSONObject("body").getString("status"));
	}

	@Test
	void selfDownModeOfARemovedServerNeedsAToken() throws Exception {
		// Without a token this GET action is refused even with is_appserver_removed set.
		assertRefused(Cluster.call("GET", "127.0.0.1", 8080, "self_down_mode", new JSONObject().put("is_appserver_removed", true), null));
	}
}
