package com.calvodex.servicedesk.loadbalancer;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.loadbalancer.cache.LoadbalancerCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.servlet.LoadbalancerHandshakeServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Test helper: node folders (stubs/bin/new-node), the shared database and Redis that .ci/test starts, app server
 * processes (stubs/bin/app-server) and raw handshake calls.
 */
public final class Cluster {

	public static final Path ROOT = Paths.get("").toAbsolutePath();
	private static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/servicedesk";

	private Cluster() {
	}

	/**
	 * A fresh node folder under target/nodes; role is standalone, primary or secondary.
	 */
	public static Path newNode(String name, String role, String ip, int port, Long id) throws Exception {
		Path home = ROOT.resolve("target/nodes/" + name + "-" + UUID.randomUUID());
		ProcessBuilder pb = new ProcessBuilder(ROOT.resolve("stubs/bin/new-node").toString(), home.toString()).inheritIO();
		pb.environment().put("NODE_ROLE", role);
		pb.environment().put("NODE_IP", ip);
		pb.environment().put("NODE_PORT", String.valueOf(port));
		pb.environment().put("NODE_ID", id == null ? "" : id.toString());
		if (pb.start().waitFor() != 0) {
			throw new IllegalStateException("new-node failed");
		}
		return home;
	}

	/**
	 * Makes this JVM the app server of home, as the start does; call it before the module's classes load.
	 */
	public static void useHome(Path home) {
		System.setProperty("server.home", home.toString());
		System.setProperty("server.dir", home.toString());
		CacheManager.setCacheRepository(new LoadbalancerCacheRepositoryImpl());
	}

	/**
	 * Empties Redis and the database, then applies the host's and the module's SQL again.
	 */
	public static void resetData() throws Exception {
		try (Jedis jedis = redis()) {
			jedis.flushAll();
		}
		try (Connection con = connection()) {
			con.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public;");
			con.createStatement().execute(Files.readString(ROOT.resolve("stubs/sql/host.sql")));
			con.createStatement().execute(Files.readString(ROOT.resolve("src/main/resources/loadbalancer.sql")));
		}
	}

	/**
	 * A LoadbalancerAppServerDetails row for an http server at ip:port (NAME and IP_ADDRESS both ip); its ID.
	 */
	public static long addServer(String ip, int port, boolean primary, String status) throws Exception {
		return Long.parseLong(sql("INSERT INTO LoadbalancerAppServerDetails (PROTOCOL, NAME, IP_ADDRESS, PORT, ISPRIMARY, APPSERVER_ID, STATUSID, TOMCAT_RECEIVER_PORT, BUILDNUMBER)"
				+ " SELECT 'http', ?, ?, ?, ?, ?, ID, 4000, 14000 FROM LoadbalancerStatusDefinition WHERE NAME = ? RETURNING ID",
				ip, ip, port, primary, UUID.randomUUID().toString(), status));
	}

	/**
	 * Runs one statement with parameters; the first column of the first row, or null.
	 */
	public static String sql(String query, Object... params) throws Exception {
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			if (!ps.execute()) {
				return null;
			}
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public static String status(long serverId) throws Exception {
		return sql("SELECT d.NAME FROM LoadbalancerAppServerDetails s JOIN LoadbalancerStatusDefinition d ON s.STATUSID = d.ID WHERE s.ID = ?", serverId);
	}

	public static String configValue(String parameter) throws Exception {
		return sql("SELECT PARAMVALUE FROM LoadbalancerDetails WHERE PARAMETER = ?", parameter);
	}

	public static Connection connection() throws Exception {
		return DriverManager.getConnection(DB_URL, "sdadmin", "sdadmin");
	}

	public static Jedis redis() {
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.auth("sdpredis");
		return jedis;
	}

	/**
	 * Makes `\\name/CalvoDex/ServiceDesk` in home (an app server's working directory) lead to target, as a share.
	 */
	public static void share(Path home, String name, Path target) throws Exception {
		Path calvodex = Files.createDirectories(home.resolve("\\\\" + name).resolve("CalvoDex"));
		Files.createSymbolicLink(calvodex.resolve("ServiceDesk"), target);
	}

	/**
	 * Starts stubs/bin/app-server home and waits until its connector at ip:port answers and the start has ended.
	 */
	public static Process start(Path home, String ip, int port) throws Exception {
		Process process = launch(home);
		await(() -> !process.isAlive() || answers(ip, port) && read(home.resolve("logs/out.log")).contains("INFO: Server Started"), 90000);
		if (!process.isAlive()) {
			throw new IllegalStateException("app server ended: " + Files.readString(home.resolve("logs/out.log")));
		}
		return process;
	}

	/**
	 * Serves the handshake servlet from this JVM at ip:port (the node of useHome), so a test sees this server's state.
	 */
	public static Tomcat serve(String ip, int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(System.getProperty("server.home") + "/tomcat");
		tomcat.getConnector().setPort(port);
		tomcat.getConnector().setProperty("address", ip);
		tomcat.getConnector().setParseBodyMethods("POST,PUT");
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "handshake", new LoadbalancerHandshakeServlet());
		context.addServletMappingDecoded("/loadBalancerHandshake", "handshake");
		tomcat.start();
		return tomcat;
	}

	/**
	 * Stops an app server as its shutdown does (SIGTERM) and waits for it to end.
	 */
	public static void stop(Process process) throws Exception {
		process.destroy();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}

	/**
	 * Starts stubs/bin/app-server home, its output in HOME/logs/out.log, and does not wait.
	 */
	public static Process launch(Path home) throws Exception {
		return new ProcessBuilder(ROOT.resolve("stubs/bin/app-server").toString(), home.toString())
				.redirectErrorStream(true).redirectOutput(home.resolve("logs/out.log").toFile()).start();
	}

	public static boolean answers(String ip, int port) {
		try (Socket socket = new Socket(ip, port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	/**
	 * A raw call of the handshake servlet: {"code": HTTP status, "body": the JSON answer}.
	 */
	public static JSONObject call(String method, String ip, int port, String action, JSONObject input, String token) throws Exception {
		String data = input == null ? "" : "input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
		String query = "/loadBalancerHandshake?action=" + action + ("GET".equals(method) && input != null ? "&" + data : "");
		HttpURLConnection con = (HttpURLConnection) new URL("http", ip, port, query).openConnection();
		con.setRequestMethod(method);
		if (token != null) {
			con.setRequestProperty("handshake_token", token);
		}
		if (!"GET".equals(method)) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new JSONObject().put("code", code).put("body", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	public static String read(Path file) {
		try {
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
