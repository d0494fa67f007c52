/*
 * Checks that the authentication service runs only on the primary. It registers one primary row
 * and adds a handler to AuthenticationService's logger that collects every message. The test
 * starts and stops LoadbalancerAuthenticationService twice, first while the row is primary and
 * then after ISPRIMARY is set false, and expects the start and stop lines only the first time.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.service.AuthenticationService;
import com.calvodex.servicedesk.loadbalancer.Cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationServiceTest {

	static final Logger LOGGER = Logger.getLogger(AuthenticationService.class.getName());
	/**
	 * A copy-on-write list, because the handler may be called from threads other than the test's.
	 */
	static final List<String> LOGGED = new CopyOnWriteArrayList<>();
	static long serverId;

	@BeforeAll
	static void primaryNode() throws Exception {
		Cluster.resetData();
		serverId = Cluster.addServer("127.0.0.1", 8080, true, "CONNECTED");
		Cluster.useHome(Cluster.newNode("auth", "primary", "127.0.0.1", 8080, serverId));
		LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				LOGGED.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Test
	void onlyThePrimaryStartsAndStopsTheAuthenticationService() throws Exception {
		LoadbalancerAuthenticationService service = new LoadbalancerAuthenticationService();
		service.start();
		service.stop();
		assertEquals(List.of("AuthenticationService started", "AuthenticationService stopped"), LOGGED);
		LOGGED.clear();
		// Only the flag changes; the same service object is then expected to log nothing at all.
		Cluster.sql("UPDATE LoadbalancerAppServerDetails SET ISPRIMARY = false WHERE ID = ?", serverId);
		service.start();
		service.stop();
		assertEquals(List.of(), LOGGED);
	}
}
