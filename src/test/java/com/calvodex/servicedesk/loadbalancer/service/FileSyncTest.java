/*
 * Tests file synchronisation between a primary process and this JVM as its CONNECTED secondary.
 * Setup registers three rows, including a DISCONNECTED one, and gives both homes the same conf
 * files. It starts the primary, marks the secondary live, serves HTTP here and starts the
 * directory watcher. It waits until the watcher has registered nginx/conf. The tests run in a
 * fixed order and share the files and rows that earlier tests leave behind. mappings and
 * awaitEquals poll the sync tables for up to 20 seconds.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.Cluster;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

/**
 * A primary app server process; this JVM as its CONNECTED secondary (servlet and directory watcher), where files
 * change; a DISCONNECTED secondary that runs nowhere. The attachment folder and nginx/conf are watched too.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileSyncTest {

	static Path primaryHome;
	static Path home;
	static long primaryId, secondaryId, offlineId;
	static Process primary;
	static Tomcat served;

	@BeforeAll
	static void startPrimaryAndWatchHere() throws Exception {
		Cluster.resetData();
		primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		secondaryId = Cluster.addServer("127.0.0.2", 8080, false, "CONNECTED");
		offlineId = Cluster.addServer("127.0.0.3", 8080, false, "DISCONNECTED");
		primaryHome = Cluster.newNode("primary", "primary", "127.0.0.1", 8080, primaryId);
		home = Cluster.newNode("secondary", "secondary", "127.0.0.2", 8080, secondaryId);
		// The attachment share under the primary's home; test 4 moves it away to make the network
		// path unreachable.
		Files.createDirectories(primaryHome.resolve("\\\\fileserver/CalvoDex/attachments"));
		Files.createDirectories(home.resolve("custom/mirror"));
		Files.createDirectories(home.resolve("custom/pdffolder"));
		for (Path node : new Path[] {primaryHome, home}) {
			// Both nodes start with the same content, so a change or delete here is seen as a real
			// difference on the primary.
			Files.writeString(node.resolve("conf/changed.txt"), "old");
			Files.writeString(node.resolve("conf/deleted.txt"), "old");
		}
		primary = Cluster.start(primaryHome, "127.0.0.1", 8080);
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET STATUSID = (SELECT ID FROM LoadbalancerStatusDefinition WHERE NAME = 'CONNECTED') WHERE ID = ?", secondaryId);
		try (Jedis jedis = Cluster.redis()) {
			jedis.set("server_" + secondaryId, "Alive");
		}
		Cluster.useHome(home);
		served = Cluster.serve("127.0.0.2", 8080);
		new LoadbalancerService().watchService();
		// keys is null until the watcher has set it up; it must hold the nginx/conf path before
		// any test writes.
		Cluster.await(() -> LoadbalancerWatchDirectory.getInstance().keys != null && LoadbalancerWatchDirectory.getInstance().keys.containsValue(home.resolve("nginx/conf")), 10000);
	}

	@AfterAll
	static void stopPrimary() throws Exception {
		served.stop();
		served.destroy();
		Cluster.stop(primary);
	}

	@Test
	@Order(1)
	void filesCreatedChangedAndDeletedOnASecondaryFollowOnTheConnectedPrimary() throws Exception {
		Files.writeString(home.resolve("conf/created.txt"), "new");
		Files.writeString(home.resolve("conf/changed.txt"), "changed");
		Files.delete(home.resolve("conf/deleted.txt"));
		awaitEquals("new", () -> Cluster.read(primaryHome.resolve("conf/created.txt")));
		awaitEquals("changed", () -> Cluster.read(primaryHome.resolve("conf/changed.txt")));
		awaitEquals(false, () -> Files.exists(primaryHome.resolve("conf/deleted.txt")));
		for (String file : new String[] {"/conf/created.txt", "/conf/changed.txt", "/conf/deleted.txt"}) {
			// Each file must be mapped as synced for the primary and pending for the offline
			// server; with ids 1, 2, 3 this reads "1:true,3:false".
			awaitEquals(primaryId + ":true," + offlineId + ":false", () -> mappings(file));
		}
		// The deleted file is stored as an ENTRY_DELETE row with no FILE_DATA, which concatenates
		// to "ENTRY_DELETE true".
		assertEquals("ENTRY_DELETE true", Cluster.sql("SELECT string_agg(o.NAME || ' ' || (f.FILE_DATA IS NULL), ',') FROM LoadbalancerFileSync f JOIN LoadbalancerFileSyncOperation o ON f.OPERATION_ID = o.ID WHERE f.FILE_NAME = ?", "/conf/deleted.txt"));
	}

	@Test
	@Order(2)
	void aNewFolderIsRegisteredAndItsContentSent() throws Exception {
		// The folder is filled outside custom and then moved in, so the watcher meets a new
		// directory that already has content.
		Files.writeString(Files.createDirectories(home.resolve("newfolder/inner")).resolve("f.txt"), "inside");
		Files.move(home.resolve("newfolder"), home.resolve("custom/newfolder"));
		awaitEquals("inside", () -> Cluster.read(primaryHome.resolve("custom/newfolder/inner/f.txt")));
		awaitEquals(primaryId + ":true," + offlineId + ":false", () -> mappings("/custom/newfolder/inner"));
	}

	@Test
	@Order(3)
	void mirrorPathsGoToDisconnectedOnlyIgnoredAndFilteredPathsStayNginxConfIsBackedUpOnThePrimary() throws Exception {
		Files.writeString(home.resolve("custom/mirror/m.txt"), "mirror");
		// A mirror path is mapped only to the disconnected server.
		awaitEquals(offlineId + ":false", () -> mappings("/custom/mirror/m.txt"));
		Files.writeString(home.resolve("nginx/conf/nginx.conf"), "#changed\n", StandardOpenOption.APPEND);
		Files.writeString(home.resolve("custom/pdffolder/a.pdf"), "pdf");
		Files.writeString(home.resolve("conf/system_properties.conf"), "#changed\n", StandardOpenOption.APPEND);
		// Written last as a barrier: once it reaches the primary, the filtered writes before it
		// are checked for absence.
		Files.writeString(home.resolve("conf/marker.txt"), "marker");
		awaitEquals("marker", () -> Cluster.read(primaryHome.resolve("conf/marker.txt")));
		assertEquals(offlineId + ":false", mappings("/custom/mirror/m.txt"));
		assertFalse(Files.exists(primaryHome.resolve("custom/mirror/m.txt")));
		// None of the three filtered paths may get a LoadbalancerFileSync row.
		assertNull(Cluster.sql("SELECT FILE_NAME FROM LoadbalancerFileSync WHERE FILE_NAME IN ('/nginx/conf/nginx.conf', '/custom/pdffolder/a.pdf', '/conf/system_properties.conf')"));
		// A change to nginx.conf on this secondary must not create a backup here.
		assertFalse(Files.exists(home.resolve("nginx/backup/nginx.conf")));
		Path nginx = primaryHome.resolve("nginx/conf/nginx.conf");
		// Changing the primary's own nginx.conf must leave an identical copy in its nginx/backup.
		Files.writeString(nginx, "#changed\n", StandardOpenOption.APPEND);
		awaitEquals(Files.readString(nginx), () -> Cluster.read(primaryHome.resolve("nginx/backup/nginx.conf")));
	}

	@Test
	@Order(4)
	void anAttachmentOnASecondaryGoesToThePrimaryAloneWhichTurnsStandaloneWhenTheNetworkPathIsDown() throws Exception {
		// With the share gone, the network path is down.
		Files.move(primaryHome.resolve("\\\\fileserver"), primaryHome.resolve("fileserver-gone"));
		Files.writeString(home.resolve("fileAttachments/a.txt"), "attached");
		awaitEquals("attached", () -> Cluster.read(primaryHome.resolve("fileAttachments/a.txt")));
		awaitEquals(primaryId + ":true", () -> mappings("/fileAttachments/a.txt"));
		// The primary then marks this secondary DISCONNECTED and logs the network-path-down notice
		// from LoadbalancerMessages.
		awaitEquals("DISCONNECTED", () -> Cluster.status(secondaryId));
		String notice = ResourceBundle.getBundle("LoadbalancerMessages").getString("lb.notification.network-path-down");
		awaitEquals(true, () -> Cluster.read(primaryHome.resolve("logs/system_log.txt")).contains(notice));
	}

	@Test
	@Order(5)
	void removingThisSecondaryEndsItsWatchLoop() throws Exception {
		// Handshake token from the primary's id to this secondary's id, sent with the remove call.
		String token = LoadbalancerUtil.getInstance().generateHandshakeToken(primaryId, secondaryId);
		assertTrue(Cluster.call("PUT", "127.0.0.2", 8080, "remove_secondary_server", null, token).getJSONObject("body").getBoolean("isremoved"));
		// The loop has ended once no thread of this JVM has startWatchService on its stack.
		awaitEquals(false, FileSyncTest::watching);
	}

	private static boolean watching() {
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame -> frame.getMethodName().equals("startWatchService"));
	}

	/**
	 * "server:synced" of each LoadbalancerFileMapping of the file changed here but this server's, which the primary's
	 * watcher adds when it is late to see that the file came by sync and sends it back.
	 */
	private static String mappings(String fileName) throws Exception {
		// Rows are ordered by server id and exclude this secondary; string_agg yields NULL when no
		// mapping exists.
		return Cluster.sql("SELECT string_agg(m.APPSERVER_ID || ':' || m.IS_SYNCED, ',' ORDER BY m.APPSERVER_ID) FROM LoadbalancerFileMapping m JOIN LoadbalancerFileSync f ON m.FILE_SYNC_ID = f.ID WHERE f.FILE_NAME = ? AND m.APPSERVER_ID <> ?", fileName, secondaryId);
	}

	private static void awaitEquals(Object expected, Callable<Object> actual) throws InterruptedException {
		// One-element array, so the lambda can record the last value or exception for the final
		// message.
		Object[] seen = new Object[1];
		Cluster.await(() -> {
			try {
				seen[0] = actual.call();
			} catch (Exception e) {
				// An exception, such as a file that does not exist yet, counts as not equal and
				// the poll goes on.
				seen[0] = e;
			}
			return expected.equals(seen[0]);
		}, 20000);
		assertEquals(expected, seen[0]);
	}
}
