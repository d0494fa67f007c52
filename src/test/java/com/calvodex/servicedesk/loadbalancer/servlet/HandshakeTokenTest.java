package com.calvodex.servicedesk.loadbalancer.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HandshakeTokenTest {

	static Process primary;
	static long primaryId;
	static long secondaryId;

	@BeforeAll
	static void startPrimary() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		Path home = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		primary = Cluster.start(home, "127.0.0.1", 8080);
		Cluster.useHome(Cluster.newNode("secondary", "secondary", "127.0.0.2", 8080, secondaryId));
	}

	@AfterAll
	static void stopPrimary() throws Exception {
		Cluster.stop(primary);
	}

	@Test
	void aTokenOpensOneCallOnly() throws Exception {
		String token = LoadbalancerUtil.getInstance().generateHandshakeToken(secondaryId, primaryId);
		JSONObject first = Cluster.call("GET", "127.0.0.1", 8080, "Is_Server_Accessible", null, token);
		assertEquals(200, first.getInt("code"));
		assertEquals("success", first.getJSONObject("body").getString("status"));
		JSONObject again = Cluster.call("GET", "127.0.0.1", 8080, "Is_Server_Accessible", null, token);
		assertEquals(400, again.getInt("code"));
		assertEquals("Unknown action specified", again.getJSONObject("body").getString("status"));
	}
}
