// Stand-in for the host's Redis launcher: starts Debian's redis-server (no persistence) when nothing answers on the configured port.
package com.calvodex.externalcache;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheServerStartUp {
	private static final Logger LOGGER = Logger.getLogger(ExternalCacheServerStartUp.class.getName());
	private static Process redisProcess = null;

	public static synchronized void startRedisServer() {
		try {
			String[] settings = ExternalCacheConnection.getRedisSettings();
			String host = settings[0];
			int port = Integer.parseInt(settings[1]);
			LOGGER.log(Level.INFO, "Start Redis on {0}:{1}", new Object[] { host, String.valueOf(port) });
			if (answers(host, port)) {
				LOGGER.log(Level.INFO, "Redis already answers on {0}:{1}, not started", new Object[] { host, String.valueOf(port) });
				return;
			}
			File logs = new File(System.getProperty("server.home", "."), "logs");
			logs.mkdirs();
			ProcessBuilder pb = new ProcessBuilder("/usr/bin/redis-server", "-");
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logs, "redis-server.log")));
			redisProcess = pb.start();
			// the settings go through stdin so the password is not on the command line
			String conf = "bind " + host + "\nport " + port + "\nsave \"\"\nappendonly no\ndaemonize no\ndir " + System.getProperty("java.io.tmpdir") + "\n"
					+ (settings[2] == null || settings[2].isEmpty() ? "" : "requirepass \"" + settings[2].replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
			try (OutputStream in = redisProcess.getOutputStream()) {
				in.write(conf.getBytes(StandardCharsets.UTF_8));
			}
			for (int i = 0; i < 50 && redisProcess.isAlive() && !answers(host, port); i++) {
				Thread.sleep(100);
			}
			LOGGER.log(Level.INFO, "redis-server started: {0}", redisProcess.isAlive());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not start redis-server", e);
		}
	}

	/** Stops the redis-server this JVM started, if any. */
	public static synchronized void stopRedisServer() {
		if (redisProcess == null) {
			LOGGER.log(Level.INFO, "Stop Redis: none started here");
			return;
		}
		LOGGER.log(Level.INFO, "Stop Redis started here");
		try {
			redisProcess.destroy();
			if (!redisProcess.waitFor(10, TimeUnit.SECONDS)) {
				redisProcess.destroyForcibly();
			}
		} catch (InterruptedException e) {
			redisProcess.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		redisProcess = null;
	}

	private static boolean answers(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
