package com.calvodex.servicedesk.loadbalancer.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A standalone server (this JVM) joining as a secondary; the primary runs as an app server. */
class JoinSecondaryTest {

	static final LoadbalancerUtil LB = LoadbalancerUtil.getInstance();
	static Process primary;
	static Path home;
	static long primaryId;
	static long joiningId;
	/**
	 * The APPSERVER_ID column of the joining server's row, which differs from its row id
	 * joiningId; requests carry it as secondaryID.
	 */
	static String appserverId;
	static String key;

	@BeforeAll
	static void startPrimary() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		joiningId = Cluster.addServer("127.0.0.2", 8080, false, "NOTCONFIGURED");
		appserverId = Cluster.sql("SELECT APPSERVER_ID FROM LoadbalancerAppServerDetails WHERE ID = ?", joiningId);
		String export = "INSERT INTO LoadbalancerExportConfiguration (CHECKSUM_VALUE, MODIFIED_TIME, APPSERVER_ID) VALUES (?, ?, ?)";
		Cluster.sql(export, "fresh", System.currentTimeMillis(), joiningId);
		// Modified 9 * 3600 * 1000 = 32,400,000 ms earlier, old enough for file_expired in the
		// time-diff test.
		Cluster.sql(export, "old", System.currentTimeMillis() - 9 * 3600 * 1000L, joiningId);
		// A fresh checksum, but on the primary's CONNECTED row, so a time-diff lookup by it
		// answers failure.
		Cluster.sql(export, "connected", System.currentTimeMillis(), primaryId);
		Path primaryHome = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		// (?s) lets .* span lines, so the whole file is replaced by the captured value attribute.
		key = Cluster.read(primaryHome.resolve("conf/customer-config.xml")).replaceAll("(?s).*\"CryptTag\" value=\"([^\"]+)\".*", "$1");
		primary = Cluster.start(primaryHome, "127.0.0.1", 8080);
		// Standalone home with no server id, serving as the joining server.
		home = Cluster.newNode("joining", "standalone", "127.0.0.2", 8080, null);
		Cluster.share(primaryHome, "127.0.0.2", home);
		Cluster.useHome(home);
		Cluster.serve("127.0.0.2", 8080);
	}

	@AfterAll
	static void stopPrimary() throws Exception {
		Cluster.stop(primary);
	}

	/**
	 * The token is put in as given, so tests can pass a key-encrypted value or a plain one;
	 * primary_id, secondaryID and CryptTag come from setup.
	 */
	static JSONObject importData(String token) {
		return new JSONObject("{primary_request_protocol:http,primary_ip:'127.0.0.1',primary_port:8080,lb_token:'',secondaryIP:'127.0.0.2'}").put("primary_id", primaryId)
				.put("token", token).put("secondaryID", appserverId).put("customerConfig", new JSONObject().put("CryptTag", key));
	}

	@Test
	void timeDiffAnswersOnlyAFreshExportOfANotConfiguredServer() throws Exception {
		long before = System.currentTimeMillis();
		// Checksum fresh selects the recent export of the NOTCONFIGURED server; the answered
		// primaryServerTime has to fall between clock readings taken before and after the call.
		JSONObject fresh = LB.getSecondaryServerTimeDiff(importData(CryptoUtil.encrypt("export", key)), "fresh");
		assertTrue(fresh.getLong("primaryServerTime") >= before && fresh.getLong("primaryServerTime") <= System.currentTimeMillis());
		assertTrue(LB.getSecondaryServerTimeDiff(importData(CryptoUtil.encrypt("export", key)), "old").getBoolean("file_expired"));
		assertEquals("{\"status\":\"failure\"}", LB.getSecondaryServerTimeDiff(importData(CryptoUtil.encrypt("export", key)), "connected").toString());
		// A token not encrypted with key gives statuscode 400 even for the fresh export.
		assertEquals(400, LB.getSecondaryServerTimeDiff(importData("export"), "fresh").getInt("statuscode"));
	}

	@Test
	void aServerNotYetBalancedTakesOnlyATokenSealedWithThePrimarysKey() throws Exception {
		// The handed-out token below is encrypted with this key and the forged one with another
		// key.
		LB.setPrimaryServerCrypTagKey(key);
		JSONObject handedOut = new JSONObject().put("handshake_token", CryptoUtil.encrypt("handed-out", key));
		assertEquals("success", LB.notifyToOtherAppServer("validate_encryption_key", "http", "127.0.0.2", 8080, handedOut, null, true, primaryId, null).getString("status"));
		JSONObject forged = new JSONObject().put("handshake_token", CryptoUtil.encrypt("forged", "another key"));
		assertEquals("failure", LB.notifyToOtherAppServer("validate_encryption_key", "http", "127.0.0.2", 8080, forged, null, true, primaryId, null).getString("status"));
		// This JVM both served the calls and holds the result: only the token that passed is kept,
		// and the forged one did not overwrite it.
		assertEquals("handed-out", LB.getNewSecondayrServerToken());
		// Without a token, Is_Server_Accessible still answers 400 on this server.
		assertEquals(400, Cluster.call("GET", "127.0.0.2", 8080, "Is_Server_Accessible", null, null).getInt("code"));
	}

	@Test
	void importStopsAtThePrimarysLicenceRefusal() throws Exception {
		String refused = assertThrows(SDPAPIException.class, () -> LB.validateImportConfiguration(importData(CryptoUtil.encrypt("export", key)), "fresh")).getMessage();
		// The primary answers, and refuses for want of the Load_Balancer grant; the module words any refusal so.
		assertTrue(Cluster.answers("127.0.0.1", 8080));
		assertEquals(ResourceBundle.getBundle("LoadbalancerMessages").getString("lb.primary.app.server.not.reachable"), refused);
		// No secondarytesting.txt, load balancing not enabled from file and status still
		// NOTCONFIGURED: nothing of the import was applied after the refusal.
		assertFalse(Files.exists(home.resolve("nginx/secondarytesting.txt")));
		assertFalse(LB.isEnabledFromFile());
		assertEquals("NOTCONFIGURED", Cluster.status(joiningId));
	}

	@Test
	void configuredSecondaryAppserverRefusesATokenThePrimaryDidNotHandOut() throws Exception {
		String config = Files.readString(home.resolve("conf/customer-config.xml"));
		// handed-out goes in plain and was never handed out by the primary process; only
		// secondaryid is encrypted with key.
		JSONObject params = new JSONObject().put("handshake_token", "handed-out").put("secondaryid", CryptoUtil.encrypt(appserverId, key));
		assertEquals("failure", LB.notifyToOtherAppServer("configured_secondary_appserver", "http", "127.0.0.1", 8080, params, null, true, null, primaryId).getString("status"));
		assertEquals("NOTCONFIGURED", Cluster.status(joiningId));
		// customer-config.xml is unchanged, so the refusal wrote nothing into the joining home.
		assertEquals(config, Files.readString(home.resolve("conf/customer-config.xml")));
	}
}
