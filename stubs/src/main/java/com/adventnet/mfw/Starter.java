// Stand-in for the host's start: starts one app server from server.home (stubs/bin/app-server runs it).
package com.adventnet.mfw;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.externalcache.ExternalCacheServerStartUp;
import com.calvodex.servicedesk.loadbalancer.cache.LoadbalancerCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.service.LoadbalancerAuthenticationService;
import com.calvodex.servicedesk.loadbalancer.service.LoadbalancerService;
import com.calvodex.servicedesk.loadbalancer.task.LoadbalancerLogsRotateTask;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Catalina;
import org.apache.juli.ClassLoaderLogManager;

public class Starter {
	private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

	public static void main(String[] args) throws Exception {
		// As Tomcat's own start does: logging is shut down by the shutdown hook below, after the services.
		LogManager logManager = LogManager.getLogManager();
		if (logManager instanceof ClassLoaderLogManager) {
			((ClassLoaderLogManager) logManager).setUseShutdownHook(false);
		}
		CacheManager.setCacheRepository(new LoadbalancerCacheRepositoryImpl());
		LoadbalancerAuthenticationService authService = new LoadbalancerAuthenticationService();
		LoadbalancerService lbService = new LoadbalancerService();
		authService.create(null);
		authService.start();
		lbService.create(null);
		try {
			lbService.start();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			LOGGER.log(Level.SEVERE, "Start aborted", e);
			authService.stop();
			ExternalCacheServerStartUp.stopRedisServer();
			System.exit(1);
		}
		// Tomcat from HOME/conf/server.xml (catalina.base is HOME); webapps/ROOT holds the module's web.xml.
		Catalina catalina = new Catalina();
		catalina.setUseShutdownHook(false);
		catalina.setConfigFile("conf/server.xml");
		catalina.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				lbService.stop();
				authService.stop();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Stopping the services failed", e);
			}
			catalina.stop();
			if (logManager instanceof ClassLoaderLogManager) {
				((ClassLoaderLogManager) logManager).shutdown();
			}
		}));
		if (catalina.getServer() == null || catalina.getServer().getState() != LifecycleState.STARTED) {
			System.out.println("Tomcat did not start");
			System.exit(1);
		}
		Properties notice = new Properties();
		notice.setProperty("TopicName", "startupNotification");
		notice.setProperty("message", "Server Started");
		Messenger.publish("startupNotification", notice);
		// The scheduler's thread is not a daemon: it keeps the JVM up until System.exit or a signal.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(() -> {
			try {
				new LoadbalancerLogsRotateTask().executeTask(null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Log rotation failed", e);
			}
		}, 1, 1, TimeUnit.DAYS);
		LOGGER.log(Level.INFO, "Server Started");
	}
}
