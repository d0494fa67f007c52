/*
 * Exercises LoadbalancerUtil's administration calls on a primary home with one CONNECTED secondary
 * at 127.0.0.2. It covers editing nginx.conf when a secondary is added, moved to another port or
 * removed, and backing up config files and reverting them when load balancing is removed. It also
 * covers checks on addresses, the licence and a running secondary, and the Tomcat cluster receiver
 * and multicast settings in the server XML files. Every test works on the shared home built in
 * primaryNode; configFilesChangedBackedUpAndReverted rewrites nginx_config.properties in a finally
 * block because the revert deletes it.
 */
package com.calvodex.servicedesk.loadbalancer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.catalina.tribes.Channel;
import org.apache.catalina.tribes.group.GroupChannel;
import org.apache.catalina.tribes.membership.McastService;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoadbalancerUtilAdminTest {

	/**
	 * The three server XML variants must all receive the same cluster edits.
	 */
	static final String[] SERVER_XMLS = { "server.xml", "server_http.xml", "server_https.xml" };
	static LoadbalancerUtil util;
	static Path home;
	static Path nginx;
	static long primaryId;
	static long secondaryId;

	@BeforeAll
	static void primaryNode() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		home = Cluster.newNode("admin", "primary", "127.0.0.1", 8080, primaryId);
		Cluster.useHome(home);
		nginx = home.resolve("nginx/conf/nginx.conf");
		util = LoadbalancerUtil.getInstance();
	}

	@Test
	void nginxConfLinesAddedMovedAndRemovedPastCommentLines() throws Exception {
		// Puts a comment line ending in "}" just inside two blocks, so the edits must find each
		// block's real closing brace rather than stopping at the comment.
		String fixture = Cluster.read(nginx).replace("upstream secondary {", "upstream secondary {\n# ends with }").replace("location @mirrorSetup {", "location @mirrorSetup {\n# ends with }");
		Files.writeString(nginx, fixture);
		long id = Cluster.addServer("127.0.0.3", 8081, false, "CONFIGURED");
		util.changeStatusToConnected(id, "http", "127.0.0.3", "127.0.0.3", 8081, "app-3");
		String added = Cluster.read(nginx);
		// The new upstream line is written without the tab indent of the existing one.
		assertTrue(added.contains("# ends with }\n\t\tserver 127.0.0.1:8080;\nserver 127.0.0.3:8081;\n\t}"), added);
		assertTrue(added.contains("\t\t\"" + id + "\" \"http://127.0.0.3:8081\";\n\t}"), added);
		assertTrue(added.contains("proxy_pass http://primary;\nmirror /secondary127.0.0.38081;\n\t\t}"), added);
		assertTrue(added.contains("location = /secondary127.0.0.38081 {"), added);
		// nginx -t checks the edited file's syntax; exit code 0 means it parses.
		assertEquals(0, new ProcessBuilder(Cluster.ROOT.resolve("stubs/bin/sdp_nginx.exe").toString(), "-t").directory(home.resolve("nginx").toFile()).inheritIO().start().waitFor());
		util.updatePortInNginxConfigFile(8081, 8082, "127.0.0.3", "127.0.0.3");
		// The port change must replace both forms of the host and port, including the mirror
		// location name, and leave every other character as it was.
		assertEquals(added.replace("127.0.0.3:8081", "127.0.0.3:8082").replace("127.0.0.38081", "127.0.0.38082"), Cluster.read(nginx));
		util.removeSecondaryServerConfiguration("127.0.0.3", 8082, id);
		// Removal must restore the file exactly, comment lines included.
		assertEquals(fixture, Cluster.read(nginx));
	}

	@Test
	void configFilesChangedBackedUpAndReverted() throws Exception {
		Path props = home.resolve("conf/nginx_config.properties");
		String lbProps = Cluster.read(props);
		List<Path> backedUp = List.of(home.resolve("conf/database_params.conf"), home.resolve("conf/customer-config.xml"), home.resolve("lib/AdventNetLicense.xml"));
		List<String> originals = new ArrayList<>();
		// After the call with true, nginx.conf must have a backuplb- copy beside it.
		util.backupFilesInLoadbalancer(false);
		util.backupFilesInLoadbalancer(true);
		assertEquals(Cluster.read(nginx), Cluster.read(nginx.resolveSibling("backuplb-nginx.conf")));
		for (Path file : backedUp) {
			originals.add(Cluster.read(file));
			// Appends a marker so the files differ from their backups; the revert must bring back
			// the originals and delete the backuplb- copies.
			Files.writeString(file, Cluster.read(file) + (file.toString().endsWith(".xml") ? "<!-- from the primary -->" : "# from the primary"));
		}
		util.configureLoadBalancerFileChanges("http", "127.0.0.1", "127.0.0.1", 8080, primaryId);
		assertTrue(Cluster.read(nginx).contains("\t\t\"" + primaryId + "\" \"http://127.0.0.1:8080\";\n\t}"));
		assertTrue(conf("security-properties.conf").contains("loadbalancer.default.response.headers=true"));
		util.updateServerXMLForClusterConfig("228.0.0.4", "45564", 4000, "127.0.0.1", "127.0.0.1", "http", null);
		// Sets ignore.scheduler=true so the revert can be seen turning it to false.
		Files.writeString(home.resolve("conf/system_properties.conf"), "ignore.scheduler=true\n");
		try {
			util.removeAppServerConfigFiles();
			for (int i = 0; i < backedUp.size(); i++) {
				assertEquals(originals.get(i), Cluster.read(backedUp.get(i)));
				assertFalse(Files.exists(backedUp.get(i).resolveSibling("backuplb-" + backedUp.get(i).getFileName())));
			}
			for (String name : SERVER_XMLS) {
				String xml = conf(name);
				assertFalse(xml.contains("<Cluster") || xml.contains("ClusterSingleSignOn"), xml);
				// Only the cluster parts are stripped; the plain SingleSignOn valve must stay.
				assertTrue(xml.contains("org.apache.catalina.authenticator.SingleSignOn"), xml);
			}
			assertFalse(conf("context.xml").contains("LBDeltaManager"));
			assertFalse(conf("web.xml").contains("distributable"));
			assertFalse(conf("security-properties.conf").contains("throttles.cache.redis.host"));
			assertTrue(conf("system_properties.conf").contains("ignore.scheduler=false"));
			assertFalse(Files.exists(props));
		} finally {
			Files.writeString(props, lbProps);
		}
	}

	@Test
	void serverChecks() throws Exception {
		// True when the second address is the registered secondary, even though the first does not
		// match; false for the primary's own pair and for an unregistered pair.
		assertTrue(util.isAlreadyConfigured("elsewhere", "127.0.0.2"));
		assertFalse(util.isAlreadyConfigured("127.0.0.1", "127.0.0.1"));
		assertFalse(util.isAlreadyConfigured("nobody", "10.9.9.9"));
		assertTrue(util.isSameMachine("127.0.0.1"));
		assertFalse(util.isSameMachine("10.9.9.9"));
		// The loopback address gives its /8 mask; an address not found on a local interface gives
		// null.
		assertEquals("255.0.0.0", util.getSubnetMask("127.0.0.1"));
		assertNull(util.getSubnetMask("127.0.0.2"));
		// In this environment the licence check must fail with the localized common verification
		// message.
		SDPAPIException refused = assertThrows(SDPAPIException.class, util::checkLbLicense);
		assertEquals(ResourceBundle.getBundle("LoadbalancerMessages").getString("lb.license.common.verification"), refused.getMessage());
	}

	@Test
	void runningSecondaryProbed() throws Exception {
		Path node = Cluster.newNode("secondary", "standalone", "127.0.0.2", 8080, secondaryId);
		Process secondary = Cluster.start(node, "127.0.0.2", 8080);
		Path props = node.resolve("conf/nginx_config.properties");
		Files.writeString(props, Cluster.read(props).replace("enable.load.balancer=false", "enable.load.balancer=true"));
		String token = util.getLoadbalancerToken();
		assertTrue(util.checkAppServerReachability("http", "127.0.0.2", 8080, token, secondaryId));
		assertTrue(util.isSecondaryServerRunning("http", "127.0.0.2", 8080, token));
		Cluster.stop(secondary);
		assertFalse(util.checkAppServerReachability("http", "127.0.0.2", 8080, token, secondaryId));
		assertFalse(util.isSecondaryServerRunning("http", "127.0.0.2", 8080, token));
		try (ServerSocket page = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.2"))) {
			new Thread(() -> {
				try (Socket con = page.accept()) {
					con.getInputStream().read(new byte[4096]);
					con.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 24\r\n\r\n".getBytes());
					Thread.sleep(500);
					con.getOutputStream().write("ServiceDeskServerRunning".getBytes());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).start();
			assertTrue(util.isSecondaryServerRunning("http", "127.0.0.2", 8080, token), "a status page whose body comes after its headers");
		}
	}

	@Test
	void clusterReceiverPortAndMulticastAddress() throws Exception {
		List<ServerSocket> held = new ArrayList<>();
		List<Integer> found = new ArrayList<>();
		try {
			// Holds port 4000 upward one port at a time up to 4010, then 4100, and stops after
			// 4100. With 4000 to k held, the expected answer is k+1; with 4000 to 4010 held it is
			// 4100; with 4100 also held it is 0, giving the twelve values below.
			for (int port = 4000; port <= 4100; port = port == 4010 ? 4100 : port + 1) {
				held.add(new ServerSocket(port));
				found.add(util.getAvailableReceiverPort());
			}
		} finally {
			for (ServerSocket socket : held) {
				socket.close();
			}
		}
		assertEquals(List.of(4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 4009, 4010, 4100, 0), found);
		util.updateServerXMLForClusterConfig("228.0.0.9", "45599", 4000, "127.0.0.1", "127.0.0.1", "http", null);
		util.changeReceiverPortIfOccupied("127.0.0.5", 4003);
		util.changeReceiverPortIfOccupied(null, 4006);
		for (String name : SERVER_XMLS) {
			String xml = conf(name);
			assertTrue(xml.matches("(?s).*<Receiver address=\"127.0.0.5\" [^>]*port=\"4006\".*"), xml);
		}
		// The multicast address and port written above must be readable from the server XML and
		// must also be stored as the tomcat_cluster_ip and tomcat_cluster_port config values.
		JSONObject multicast = util.getMulticastIPFromServerxml();
		assertEquals("228.0.0.9:45599", multicast.getString("address") + ":" + multicast.getString("port"));
		assertEquals("228.0.0.9:45599", Cluster.configValue("tomcat_cluster_ip") + ":" + Cluster.configValue("tomcat_cluster_port"));
		assertFalse(util.findReplicationMembers("228.0.0.9", 45599));
		GroupChannel member = new GroupChannel();
		((McastService) member.getMembershipService()).setAddress("228.0.0.9");
		((McastService) member.getMembershipService()).setPort(45599);
		member.start(Channel.DEFAULT);
		try {
			assertTrue(util.findReplicationMembers("228.0.0.9", 45599));
		} finally {
			member.stop(Channel.DEFAULT);
		}
	}

	private static String conf(String name) throws Exception {
		return Cluster.read(home.resolve("conf/" + name));
	}
}
