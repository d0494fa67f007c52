package com.calvodex.servicedesk.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.ha.session.SessionMessage;
import org.apache.catalina.ha.tcp.SimpleTcpCluster;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.tribes.Channel;
import org.apache.catalina.tribes.ChannelListener;
import org.apache.catalina.tribes.Member;
import org.apache.catalina.tribes.group.GroupChannel;
import org.apache.catalina.tribes.membership.McastService;
import org.apache.catalina.tribes.membership.MemberImpl;
import org.apache.catalina.tribes.transport.nio.NioReceiver;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClusterConfigTest {

	/**
	 * Tribes acknowledgement flags combined, so that send returns only after the receiver has
	 * acknowledged and processed the message; the assertions right after each exchange depend on
	 * this.
	 */
	static final int SYNC = Channel.SEND_OPTIONS_USE_ACK | Channel.SEND_OPTIONS_SYNCHRONIZED_ACK;
	static Path home;
	static long memberId;
	static Catalina tomcat;
	static Container host;
	static SimpleTcpCluster cluster;

	@BeforeAll
	static void rewriteConfAndStartTomcat() throws Exception {
		Cluster.resetData();
		long primaryId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		memberId = Cluster.addServer("127.0.0.2", 8080, false, "NOTCONFIGURED");
		// 4001 is the port that the second test's hand-built channel listens on.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET TOMCAT_RECEIVER_PORT = 4001 WHERE ID = ?", memberId);
		Cluster.addServer("127.0.0.4", 8080, false, "DISCONNECTED"); // runs nowhere: its accessibility check gets no answer
		home = Cluster.newNode("cluster", "primary", "127.0.0.1", 8080, primaryId);
		Cluster.useHome(home);
		LoadbalancerUtil.getInstance().updateServerXMLForClusterConfig("228.0.0.4", "45564", 4000, "127.0.0.1", "127.0.0.1", "http", null);
		// Both properties point Catalina at the rewritten home, so it loads the conf written just
		// above.
		System.setProperty("catalina.base", home.toString());
		System.setProperty("catalina.home", home.toString());
		tomcat = new Catalina();
		// No shutdown hook: the @AfterAll method stops the server itself.
		tomcat.setUseShutdownHook(false);
		tomcat.start();
		// Takes the "localhost" host of the first service; its cluster is the SimpleTcpCluster
		// that the tests drive.
		host = tomcat.getServer().findServices()[0].getContainer().findChild("localhost");
		cluster = (SimpleTcpCluster) host.getCluster();
	}

	@AfterAll
	static void stopTomcat() throws Exception {
		tomcat.stop();
	}

	@Test
	void clusterWrittenIntoTheConfAndRunByTomcat() throws Exception {
		GroupChannel channel = (GroupChannel) cluster.getChannel();
		McastService membership = (McastService) channel.getMembershipService();
		assertEquals("228.0.0.4:45564", membership.getAddress() + ":" + membership.getPort());
		assertEquals("127.0.0.1:4000", ((NioReceiver) channel.getChannelReceiver()).getAddress() + ":" + channel.getChannelReceiver().getPort());
		List<String> interceptors = new ArrayList<>();
		channel.getInterceptors().forEachRemaining(i -> interceptors.add(i.getClass().getSimpleName()));
		// The list must match exactly: TcpFailureDetector first, then
		// LBMessageDispatchInterceptor, with nothing else.
		assertEquals(List.of("TcpFailureDetector", "LBMessageDispatchInterceptor"), interceptors);
		// The root context "" must run the cluster's own delta session manager.
		assertInstanceOf(LBDeltaManager.class, ((Context) host.findChild("")).getManager());
		String serverXml = Cluster.read(home.resolve("conf/server.xml"));
		assertTrue(serverXml.contains("org.apache.catalina.ha.authenticator.ClusterSingleSignOn"), serverXml);
		for (String name : List.of("server_http.xml", "server_https.xml")) {
			// Compares only the text between "<Cluster" and "</Cluster>", so the http and https
			// variants must carry the same cluster element as server.xml.
			assertEquals(clusterOf(serverXml), clusterOf(Cluster.read(home.resolve("conf/" + name))), name);
		}
		assertTrue(Cluster.read(home.resolve("conf/web.xml")).contains("<distributable/>"));
		assertTrue(Cluster.read(home.resolve("conf/security-properties.conf")).contains("throttles.cache.redis.host=127.0.0.1"));
	}

	@Test
	void onlyConnectedServersPassTheClusterFilter() throws Exception {
		GroupChannel member = new GroupChannel();
		((McastService) member.getMembershipService()).setAddress("228.0.0.4");
		((McastService) member.getMembershipService()).setPort(45564);
		((NioReceiver) member.getChannelReceiver()).setAddress("127.0.0.2");
		((NioReceiver) member.getChannelReceiver()).setPort(4001);
		// The member records strings and SessionMessages, while the primary records strings only,
		// so session traffic never lands in atPrimary.
		Recorder atMember = new Recorder(String.class, SessionMessage.class);
		Recorder atPrimary = new Recorder(String.class);
		member.addChannelListener(atMember);
		cluster.getChannel().addChannelListener(atPrimary);
		member.start(Channel.DEFAULT);
		try {
			// Each side must see exactly one member, the other, before any message is sent.
			Cluster.await(() -> cluster.getMembers().length == 1 && member.getMembers().length == 1, 15000);
			Member[] toMember = { cluster.getMembers()[0], new MemberImpl("127.0.0.3", 4002, 0) };
			LBDeltaManager manager = (LBDeltaManager) ((Context) host.findChild("")).getManager();
			// A one-unit state-transfer timeout keeps getAllClusterSessions from waiting long for
			// a reply.
			manager.setStateTransferTimeout(1);
			// First round, while the member row is still NOTCONFIGURED; none of its messages may
			// arrive in either direction.
			exchange(member, toMember, manager, "while not configured");
			LoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(memberId, "CONNECTED");
			exchange(member, toMember, manager, "once connected");
			// Waits for two messages: the second round's text and its get-all-sessions request.
			Cluster.await(() -> atMember.got.size() >= 2, 5000);
			assertEquals(List.of("once connected"), atPrimary.got);
			// Exactly two proves that nothing from the first round reached the member.
			assertEquals(2, atMember.got.size(), atMember.got.toString());
			assertTrue(atMember.got.contains("once connected"));
			assertTrue(atMember.got.stream().anyMatch(m -> m instanceof SessionMessage && ((SessionMessage) m).getEventType() == SessionMessage.EVT_GET_ALL_SESSIONS));
			// Only the request sent after the status change counts as sent.
			assertEquals(1, manager.getCounterSend_EVT_GET_ALL_SESSIONS());
		} finally {
			// Stops the member channel even when an assertion fails.
			member.stop(Channel.DEFAULT);
		}
	}

	/**
	 * One round: the member sends text to the primary, the primary sends the same text to both
	 * targets, and the manager then asks the cluster for all sessions as an EVT_GET_ALL_SESSIONS
	 * SessionMessage.
	 */
	private static void exchange(GroupChannel member, Member[] toMember, LBDeltaManager manager, String text) throws Exception {
		member.send(member.getMembers(), text, SYNC);
		cluster.getChannel().send(toMember, text, SYNC);
		manager.getAllClusterSessions();
	}

	private static String clusterOf(String xml) {
		// Takes the text from "<Cluster" up to but not including "</Cluster>"; if either tag is
		// missing, indexOf gives -1 and substring throws.
		return xml.substring(xml.indexOf("<Cluster"), xml.indexOf("</Cluster>"));
	}

	/**
	 * Listener that keeps each accepted message. The copy-on-write list lets Tribes threads add
	 * messages while the test thread reads them.
	 */
	record Recorder(List<Serializable> got, List<Class<?>> types) implements ChannelListener {
		Recorder(Class<?>... types) {
			this(new CopyOnWriteArrayList<>(), List.of(types));
		}

		@Override
		public void messageReceived(Serializable msg, Member sender) {
			got.add(msg);
		}

		@Override
		public boolean accept(Serializable msg, Member sender) {
			// Accepts a message if it is an instance of any listed type; messageReceived is only
			// called for accepted messages.
			return types.stream().anyMatch(t -> t.isInstance(msg));
		}
	}
}
