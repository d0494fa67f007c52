/*
 * Reads and writes load balancer state in the database: config values under category Loadbalancer,
 * app server rows and status names. It also reads the LB properties file, runs nginx and robocopy
 * through cmd, and edits nginx.conf, the tomcat XML files and security-properties.conf. A server
 * learns its role by taking server_id from the properties file and then reading its own
 * LoadbalancerAppServerDetails row. The constructor casts this to LoadbalancerUtil, so the object
 * must be that subclass, which getInstance hands out. Rewrites of nginx.conf and the restore of
 * its backup hold NGINX_FILE_LOCK while a temp file or backup is moved over the live file.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.tracker.PrimaryHeartBeatTracker;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.zoho.mickey.ha.HAUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of LoadbalancerUtil: the load balancer's state and lookups (LoadbalancerDetails, the app
 * server rows, the LB properties file), the nginx process and the configuration files. There is
 * one object: getInstance() hands back LoadbalancerUtil.getInstance(). The flags are static.
 */
public class AELoadbalancerUtil {

	private static final Logger LOGGER = Logger.getLogger(AELoadbalancerUtil.class.getName());
	/**
	 * LoadbalancerAppServerDetails has one row per app server, keyed by ID. The STATUSID column
	 * holds an ID from the LoadbalancerStatusDefinition table, which maps names such as CONNECTED
	 * to IDs.
	 */
	private static final String APP_SERVERS = "LoadbalancerAppServerDetails";
	private static final String STATUS_DEFINITION = "LoadbalancerStatusDefinition";
	private static final String DETAILS = "LoadbalancerDetails";
	private static final String CATEGORY = "Loadbalancer";
	/**
	 * The backup copy of a file sits next to it in the same folder, named with this prefix, for
	 * example backuplb-nginx.conf beside nginx.conf.
	 */
	private static final String BACKUP_PREFIX = "backuplb-";
	/**
	 * Key in conf/security-properties.conf. When it is present, its value names the Redis host
	 * used for throttling counts; when absent, that setting is off.
	 */
	private static final String THROTTLES_REDIS_HOST = "throttles.cache.redis.host";
	/**
	 * One shared generator serves both the lb token and the handshake tokens.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The licence's Load_Balancer grant, read once when the object is made.
	 */
	public static boolean isLBLicense = false;

	/**
	 * Held by every rewrite of nginx.conf.
	 */
	public static final Object NGINX_FILE_LOCK = new Object();

	/**
	 * These flags are static and volatile, so they are shared by the whole JVM rather than held
	 * per object, and a write on one thread is seen by readers on other threads without locking.
	 */
	protected static volatile boolean is_other_members_alive_banner = false;
	private static volatile boolean attachment_path_down = false;
	private static volatile boolean external_cache_server_running = true;
	private static volatile boolean any_secondary_server_down = false;
	/**
	 * Only setRestartRequired writes this flag, and it only sets it to true, so once raised it
	 * stays true for the life of the JVM.
	 */
	private static volatile boolean restart_required = false;

	/**
	 * isLBLicense is static, so each construction overwrites the value left by the one before.
	 */
	protected AELoadbalancerUtil() {
		try {
			// If this object is not a LoadbalancerUtil, the cast throws and the catch below logs
			// it. isLBLicense then keeps its earlier value, which is false the first time.
			isLBLicense = ((LoadbalancerUtil) this).isLoadbalancerLicenseEnabled();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Load balancer licence check failed : {0}", e.getMessage());
		}
	}

	public static AELoadbalancerUtil getInstance() {
		// Both the static accessor and the constructor rely on the subclass singleton, so callers
		// of this class and of LoadbalancerUtil share one object.
		return LoadbalancerUtil.getInstance();
	}

	public String getLoadbalancerConfigValue(String parameter) throws Exception {
		// Selects the row where CATEGORY is Loadbalancer and PARAMETER is the given name. For
		// example, "post_size" reads that row's PARAMVALUE, and a parameter with no row gives
		// null.
		Row row = DataAccessUtil.getInstance().get(DETAILS, configCriteria(parameter)).getRow(DETAILS);
		return row == null ? null : row.getString("PARAMVALUE");
	}

	public void updateLoadbalancerConfigValue(String parameter, String value) throws Exception {
		// This is an update, not an insert, so a parameter that has no row in LoadbalancerDetails
		// is left absent and nothing is stored.
		UpdateQuery upQuery = new UpdateQueryImpl(DETAILS);
		upQuery.setUpdateColumn("PARAMVALUE", value);
		upQuery.setCriteria(configCriteria(parameter));
		DataAccessUtil.getInstance().update(upQuery);
	}

	private Criteria configCriteria(String parameter) {
		// The getter and the updater share these criteria, so both always address the same
		// category and parameter pair.
		Criteria cri = new Criteria(Column.getColumn(DETAILS, "CATEGORY"), CATEGORY, QueryConstants.EQUAL);
		return cri.and(Column.getColumn(DETAILS, "PARAMETER"), parameter, QueryConstants.EQUAL);
	}

	/**
	 * post_size (MB) and buffer_size (KB) as Long.
	 */
	public HashMap<String, Long> getMaxPostSize() throws Exception {
		HashMap<String, Long> sizeMap = new HashMap<String, Long>();
		// Long.valueOf throws NumberFormatException when the stored value is null or not a number,
		// so a missing post_size or buffer_size fails the whole call.
		sizeMap.put("post_size", Long.valueOf(getLoadbalancerConfigValue("post_size")));
		sizeMap.put("buffer_size", Long.valueOf(getLoadbalancerConfigValue("buffer_size")));
		return sizeMap;
	}

	/**
	 * The tomcat cluster's multicast address and port as stored.
	 */
	public JSONObject getClusterDetails() throws Exception {
		JSONObject details = new JSONObject();
		details.put("address", getLoadbalancerConfigValue("tomcat_cluster_ip"));
		// The port is parsed to an int, so a missing or non-numeric tomcat_cluster_port throws.
		// The address is stored as it is, even when it is null.
		details.put("port", Integer.parseInt(getLoadbalancerConfigValue("tomcat_cluster_port")));
		return details;
	}

	public boolean isExternalLoadbalancerRunning() throws Exception {
		// Boolean.parseBoolean gives false for null, so a missing row reads as "no external load
		// balancer".
		return Boolean.parseBoolean(getLoadbalancerConfigValue("is_external_loadbalancer"));
	}

	/**
	 * The lb token; the first caller that finds it empty makes and stores one.
	 */
	public synchronized String getLoadbalancerToken() {
		// The method is synchronized on this object, which serializes callers within this JVM. Two
		// threads that find the token empty therefore cannot each generate and store a different
		// one.
		try {
			String token = getLoadbalancerConfigValue("lb_token");
			if (StringUtils.isEmpty(token)) {
				token = newRandomToken();
				updateLoadbalancerConfigValue("lb_token", token);
			}
			return token;
		} catch (Exception e) {
			// Any failure, either reading or storing, is logged and returns null instead of a
			// token, so callers must handle null.
			LOGGER.log(Level.SEVERE, "Getting the load balancer token failed : ", e);
			return null;
		}
	}

	private static String newRandomToken() {
		// 32 random bytes are formatted by HexFormat.of(), which uses lowercase hex, giving a
		// 64-character token.
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	public Properties getLoadbalancerConfigProps() {
		// The file is read again on each call, so edits made by other code show up at once. If the
		// file is missing, the result is empty Properties.
		return loadProperties(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
	}

	public String getLoadbalancerPropertyValue(String key) {
		return getLoadbalancerConfigProps().getProperty(key);
	}

	public void updateLoadbalancerProps(Properties props) throws IOException {
		storeProperties(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH, props);
	}

	public boolean isEnabledFromFile() {
		// Only the text "true", in any case, turns the load balancer on; a missing key or any
		// other value reads as disabled.
		return "true".equalsIgnoreCase(getLoadbalancerPropertyValue("enable.load.balancer"));
	}

	/**
	 * Enabled in the file, and the database holds a primary whose status is not DELETED.
	 */
	public boolean isEnabled() {
		try {
			// The file is checked first, so a node disabled in its file never reaches the
			// database.
			if (!isEnabledFromFile()) {
				return false;
			}
			Row primary = getPrimaryServerDetails();
			// Example: if the primary row's STATUSID maps to DELETED, the result is false even
			// when the file says enabled. Having no primary row also gives false.
			return primary != null && !"DELETED".equals(getLoadbalancerStatusName(primary.getLong("STATUSID")));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Load balancer state not known : {0}", e.getMessage());
			return false;
		}
	}

	/**
	 * server_id of the file; null when absent.
	 */
	public Long getCurrentServerID() {
		String serverID = getLoadbalancerPropertyValue("server_id");
		try {
			// Surrounding spaces are trimmed, so " 7 " gives 7. A blank or absent value gives
			// null, and text such as "abc" is logged and also gives null.
			return StringUtils.isBlank(serverID) ? null : Long.valueOf(serverID.trim());
		} catch (NumberFormatException e) {
			LOGGER.log(Level.INFO, "Invalid server_id in the load balancer properties : {0}", serverID);
			return null;
		}
	}

	public void markAsSecondary() throws IOException {
		Properties props = getLoadbalancerConfigProps();
		// The file is loaded, the key is removed, and the whole file is rewritten.
		// Properties.store does not keep the file's original comments or key order.
		props.remove("is.primary");
		updateLoadbalancerProps(props);
	}

	private static Properties loadProperties(String path) {
		Properties props = new Properties();
		File file = new File(path);
		// A missing file yields empty Properties instead of an error. A read error is logged, and
		// whatever keys were loaded before it are still returned.
		if (file.exists()) {
			try (InputStream input = new FileInputStream(file)) {
				props.load(input);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Reading " + path + " failed : ", e);
			}
		}
		return props;
	}

	private static void storeProperties(String path, Properties props) throws IOException {
		// FileOutputStream truncates the file before writing, and IO errors reach the caller.
		try (OutputStream output = new FileOutputStream(path)) {
			props.store(output, null);
		}
	}

	public DataObject getAllAppServersDO() throws Exception {
		// A null Criteria selects every row of the table.
		return DataAccessUtil.getInstance().get(APP_SERVERS, (Criteria) null);
	}

	public DataObject getAllSecondaryServersDO() throws Exception {
		return DataAccessUtil.getInstance().get(APP_SERVERS, new Criteria(Column.getColumn(APP_SERVERS, "ISPRIMARY"), false, QueryConstants.EQUAL));
	}

	/**
	 * Every server but this one.
	 */
	public DataObject getAllOtherServersDO() throws Exception {
		// The excluded ID comes from server_id in the properties file, not from the database.
		return DataAccessUtil.getInstance().get(APP_SERVERS, new Criteria(Column.getColumn(APP_SERVERS, "ID"), getCurrentServerID(), QueryConstants.NOT_EQUAL));
	}

	/**
	 * This server's row; null when absent.
	 */
	public Row getCurrentServerDetails() throws Exception {
		Long serverID = getCurrentServerID();
		// With no usable server_id, the database is not queried and the node counts as having no
		// row.
		if (serverID == null) {
			return null;
		}
		return DataAccessUtil.getInstance().get(APP_SERVERS, new Criteria(Column.getColumn(APP_SERVERS, "ID"), serverID, QueryConstants.EQUAL)).getRow(APP_SERVERS);
	}

	public boolean isPrimary() {
		try {
			Row row = getCurrentServerDetails();
			// A missing row, like a lookup failure, counts as not primary.
			return row != null && row.getBoolean("ISPRIMARY");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Load balancer role not known : {0}", e.getMessage());
			return false;
		}
	}

	public Row getPrimaryServerDetails() throws Exception {
		return DataAccessUtil.getInstance().get(APP_SERVERS, new Criteria(Column.getColumn(APP_SERVERS, "ISPRIMARY"), true, QueryConstants.EQUAL)).getRow(APP_SERVERS);
	}

	public String getPrimaryServerName() throws Exception {
		Row row = getPrimaryServerDetails();
		return row == null ? null : row.getString("NAME");
	}

	public String getPrimaryServerStatus() throws Exception {
		Row row = getPrimaryServerDetails();
		return row == null ? null : getLoadbalancerStatusName(row.getLong("STATUSID"));
	}

	public Long getLoadbalancerStatusID(String statusName) throws Exception {
		// Converts a status name to its ID by looking it up in LoadbalancerStatusDefinition; an
		// unknown name gives null. Each call queries the database.
		Row row = DataAccessUtil.getInstance().get(STATUS_DEFINITION, new Criteria(Column.getColumn(STATUS_DEFINITION, "NAME"), statusName, QueryConstants.EQUAL)).getRow(STATUS_DEFINITION);
		return row == null ? null : row.getLong("ID");
	}

	public String getLoadbalancerStatusName(Long statusID) throws Exception {
		// The reverse lookup, from ID to name; an unknown ID gives null.
		Row row = DataAccessUtil.getInstance().get(STATUS_DEFINITION, new Criteria(Column.getColumn(STATUS_DEFINITION, "ID"), statusID, QueryConstants.EQUAL)).getRow(STATUS_DEFINITION);
		return row == null ? null : row.getString("NAME");
	}

	/**
	 * Sets the status and clears STATUS_INFO_MESSAGE.
	 */
	public void updateLoadbalancerServerStatus(Long serverID, String statusName) throws Exception {
		// Passing null as the message key writes null to STATUS_INFO_MESSAGE, which clears any
		// earlier reason.
		updateLoadbalancerServerStatus(serverID, statusName, null);
	}

	/**
	 * Sets the status, with the message key that tells why in STATUS_INFO_MESSAGE.
	 */
	public void updateLoadbalancerServerStatus(Long serverID, String statusName, String messageKey) throws Exception {
		UpdateQuery upQuery = new UpdateQueryImpl(APP_SERVERS);
		upQuery.setUpdateColumn("STATUSID", getLoadbalancerStatusID(statusName));
		upQuery.setUpdateColumn("STATUS_INFO_MESSAGE", messageKey);
		upQuery.setCriteria(new Criteria(Column.getColumn(APP_SERVERS, "ID"), serverID, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(upQuery);
	}

	/**
	 * Each CONNECTED secondary becomes DISCONNECTED and down in nginx.conf; the heartbeat
	 * tracker brings it back.
	 */
	public void disableAllSecondaryServers() throws Exception {
		// All secondaries are fetched first, and getRows below then keeps just those whose
		// STATUSID equals the ID of CONNECTED. Servers already DISCONNECTED or in another status
		// are left alone.
		DataObject dObject = getAllSecondaryServersDO();
		if (dObject != null && dObject.containsTable(APP_SERVERS)) {
			Iterator<?> it = dObject.getRows(APP_SERVERS, new Criteria(Column.getColumn(APP_SERVERS, "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL));
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// The database status is changed before nginx.conf, and a failure on one row stops
				// the loop, leaving the later rows connected.
				updateLoadbalancerServerStatus(row.getLong("ID"), "DISCONNECTED");
				PrimaryHeartBeatTracker.disableSecondaryServer(row.getString("IP_ADDRESS"), row.getInt("PORT"));
			}
		}
	}

	/**
	 * Port and scheme of the first Connector of conf/server.xml (scheme http unless it says
	 * otherwise); empty when server.xml cannot be read.
	 */
	public JSONObject getSSLDetails() {
		JSONObject details = new JSONObject();
		try {
			File file = new File(confPath("server.xml"));
			// getElementsByTagName returns matches in document order, so item(0) is the first
			// Connector. If there is none, item(0) is null, and the next line's call throws into
			// the catch.
			Element connector = (Element) SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName("Connector").item(0);
			String scheme = connector.getAttribute("scheme");
			// The DOM getAttribute returns an empty string for an absent attribute. A missing or
			// non-numeric port therefore throws before anything is put, and the result is empty.
			// Example: <Connector port="8080"/> gives {"port":8080,"scheme":"http"}.
			details.put("port", Integer.parseInt(connector.getAttribute("port")));
			details.put("scheme", scheme.isEmpty() ? "http" : scheme);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Reading the connector of server.xml failed : ", e);
		}
		return details;
	}

	/**
	 * This machine's address when HA is enabled, else null.
	 */
	public String getServingNodeIPIfHAEnabled() throws Exception {
		// The address is the one the local host name resolves to.
		return HAUtil.isHAEnabled() ? InetAddress.getLocalHost().getHostAddress() : null;
	}

	public boolean isAttachmentPathDown() {
		return attachment_path_down;
	}

	public void setAttachmentPathStatus(boolean isDown) {
		attachment_path_down = isDown;
	}

	public boolean isExternalCacheServerRunning() {
		return external_cache_server_running;
	}

	public void setExternalCacheServerRunning(boolean isRunning) {
		external_cache_server_running = isRunning;
	}

	public boolean isOtherMembersAliveInMulticasting() {
		return is_other_members_alive_banner;
	}

	public boolean isRestartRequired() {
		return restart_required;
	}

	public void setRestartRequired() {
		// Nothing in this class ever sets the flag back to false.
		restart_required = true;
	}

	public boolean isAnySecondaryServerDown() {
		return any_secondary_server_down;
	}

	/**
	 * Also tells the other connected servers, unless this thread is applying such a notice.
	 */
	public void markAsSecondaryServerDown(boolean isDown) throws Exception {
		// The local flag is always set first, even when no notice is sent afterwards.
		any_secondary_server_down = isDown;
		// A server applying a notice it received would otherwise broadcast it again, and the
		// servers it told could then send it back, in a loop.
		if (Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("SecondaryServerDown"))) {
			return;
		}
		DataObject dObject = getAllOtherServersDO();
		if (dObject != null && dObject.containsTable(APP_SERVERS)) {
			JSONObject params = new JSONObject();
			params.put("notify_to_all", true);
			params.put("reason", "SecondaryServerDown");
			params.put("value", isDown);
			Long fromServerID = getCurrentServerID();
			// Just CONNECTED servers are told. The same params object goes to each server, with
			// notify_to_all true and the new flag value under "value".
			Iterator<?> it = dObject.getRows(APP_SERVERS, new Criteria(Column.getColumn(APP_SERVERS, "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL));
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// Each call names this server's ID as the sender and the row's ID as the receiver,
				// with the row's protocol, name and port as the target.
				LoadbalancerUtil.getInstance().notifyToOtherAppServer("notify_to_server", row.getString("PROTOCOL"), row.getString("NAME"), row.getInt("PORT"), params, null, false, fromServerID, row.getLong("ID"));
			}
		}
	}

	/**
	 * A one-time token kept in Redis as {"from":..,"to":..} until the receiver uses it.
	 */
	public String generateHandshakeToken(Long fromServerID, Long toServerID) throws Exception {
		String token = newRandomToken();
		JSONObject data = new JSONObject();
		data.put("from", fromServerID);
		data.put("to", toServerID);
		// The random token is the cache key, and the JSON holding both server IDs is its value.
		ExternalCacheRepositoryImpl.getInstance().addToCache(token, data);
		return token;
	}

	public void notifyToPrimaryForStandaloneMode(String reason) throws Exception {
		Row primary = getPrimaryServerDetails();
		// If there is no primary row, nothing is sent and nothing is logged. The notice carries
		// notify_to_all false, so it is addressed to the primary alone.
		if (primary != null) {
			JSONObject params = new JSONObject();
			params.put("notify_to_all", false);
			params.put("reason", reason);
			LoadbalancerUtil.getInstance().notifyToOtherAppServer("notify_to_server", primary.getString("PROTOCOL"), primary.getString("NAME"), primary.getInt("PORT"), params, null, false, getCurrentServerID(), primary.getLong("ID"));
		}
	}

	/**
	 * Tells the administrator through the system log. Kinds: secondary-server-down,
	 * network-path-down, multicastip-not-available.
	 */
	public void sendNotitifactionForLoadbalancer(String kind) {
		try {
			// The resource key is built from the kind, so "network-path-down" looks up
			// "lb.notification.network-path-down" in the bundle of the current user.
			String message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("lb.notification." + kind);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Load balancer", message, "", 1, 4);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Load balancer notification " + kind + " failed : ", e);
		}
	}

	/**
	 * True when the machine's share exists and a probe file can be written there.
	 */
	public boolean isSharedDirectoryAccessible(String machine, String appserverId) {
		try {
			// With SECONDARY_FOLDER_DIRECTORY on Windows, machine "srv2" becomes the UNC path
			// \\srv2\CalvoDex\ServiceDesk\.
			File share = new File("\\\\" + machine + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY);
			if (!share.isDirectory()) {
				return false;
			}
			// The probe name carries appserverId, so checks for different servers use different
			// files. Its content is the ID itself.
			File probe = new File(share, "lb_share_check_" + appserverId + ".txt");
			FileUtils.writeStringToFile(probe, appserverId, StandardCharsets.UTF_8);
			// The result is whether the delete succeeded. A share that accepts the write but
			// refuses the delete therefore reports false, and the probe file stays behind.
			return probe.delete();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Shared directory of {0} not accessible : {1}", new Object[]{machine, e.getMessage()});
			return false;
		}
	}

	/**
	 * Runs sdp_nginx.exe -s operation in server.home/nginx; true when it exits with 0.
	 */
	public boolean invokeLoadbalancerServerOperation(String operation) {
		try {
			// For example, "reload" runs cmd /c sdp_nginx.exe -s reload in <server.home>\nginx. A
			// non-zero exit code or any exception gives false.
			return runCommand("sdp_nginx.exe -s " + operation, new File(System.getProperty("server.home") + File.separator + "nginx")) == 0;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Load balancer operation " + operation + " failed : ", e);
			return false;
		}
	}

	public void reloadLoadbalancerServer() {
		// The boolean result is dropped, so a failed reload shows up only in the log.
		invokeLoadbalancerServerOperation("reload");
	}

	/**
	 * Runs the robocopy command line; an exit code of 8 or more throws.
	 */
	public void invokeLoadbalancerRobocopyProcess(String server, String command) throws Exception {
		int exitCode = runCommand(command, null);
		// Robocopy exit codes below 8 report success with various copy outcomes; 8 and above mean
		// at least one failure.
		if (exitCode >= 8) {
			throw new IOException("Robocopy for " + server + " failed with exit code " + exitCode);
		}
	}

	private int runCommand(String command, File directory) throws IOException, InterruptedException {
		// Runs the command through cmd /c, so the whole string is parsed by the Windows shell,
		// quotes included.
		ProcessBuilder pb = new ProcessBuilder("cmd", "/c", command);
		// stderr is merged into stdout so a single stream needs draining. The output is read to
		// its end before waitFor, which keeps the child from blocking on a full pipe.
		pb.redirectErrorStream(true);
		// A null directory makes the child inherit this JVM's working directory.
		pb.directory(directory);
		Process process = pb.start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		LOGGER.log(Level.INFO, "{0} exited with {1} {2}", new Object[]{command, exitCode, output});
		return exitCode;
	}

	/**
	 * The reverse of moveFilesToNetworkPath: the folders of directories_to_be_moved_to_networkpath
	 * copied from the attachment path back to server.home.
	 */
	public void moveFilesToLocalPath(Long serverID, String status) throws Exception {
		String networkPath = ServiceDeskUtil.getInstance().getAttachmentPath();
		String value = getLoadbalancerConfigValue("directories_to_be_moved_to_networkpath");
		// If the attachment path or the folder list is missing, or the path does not exist, the
		// method logs and returns without copying anything.
		if (networkPath == null || value == null || !new File(networkPath).exists()) {
			LOGGER.log(Level.WARNING, "Network path not reachable. Files not moved back (server {0}, {1}).", new Object[]{serverID, status});
			return;
		}
		String homeDir = System.getProperty("server.home");
		// The value is a comma-separated list of folder names. For example, "custom,ImportResults"
		// copies <attachment path>\custom to <server.home>\custom, and ImportResults the same way.
		// Entries are not trimmed.
		for (String fileName : value.split(",")) {
			File srcDir = new File(networkPath + File.separator + fileName);
			File destDir = new File(homeDir + File.separator + fileName);
			// isInside skips any entry whose normalized path leaves either root. Example: with
			// attachment path D:\att, the entry "..\conf" resolves to D:\conf, which lies outside
			// D:\att, so it is skipped.
			if (srcDir.exists() && isInside(srcDir, networkPath) && isInside(destDir, homeDir)) {
				try {
					// Robocopy copies without /MOV, so the files stay on the attachment path. /R:3
					// /W:5 allows three retries with five-second waits.
					invokeLoadbalancerRobocopyProcess(networkPath, "robocopy \"" + srcDir.getPath() + "\" \"" + destDir.getPath() + "\" /NJH /NJS /R:3 /W:5");
				} catch (Exception e) {
					// A failure on one folder is logged and the loop goes on to the next.
					LOGGER.log(Level.INFO, "MOVE TO LOCAL PATH FAILED : {0}", fileName);
				}
			}
		}
	}

	private static boolean isInside(File file, String base) {
		// normalize removes "." and ".." parts before the check. Path.startsWith compares whole
		// name elements, so /a/bc does not count as inside /a/b.
		return file.toPath().toAbsolutePath().normalize().startsWith(new File(base).toPath().toAbsolutePath().normalize());
	}

	/**
	 * The first of file, file_1, file_2... that does not exist.
	 */
	public File getAvailableFolderName(File file) {
		File target = file;
		// Each suffix is added to the original path, not to the previous try. For example, if logs
		// and logs_1 both exist, the result is logs_2.
		for (int i = 1; target.exists(); i++) {
			target = new File(file.getPath() + "_" + i);
		}
		return target;
	}

	/**
	 * temp takes the original's place.
	 */
	public void replaceFile(File original, File temp) {
		// A null or missing temp file leaves the original untouched.
		if (temp == null || !temp.exists()) {
			return;
		}
		try {
			// REPLACE_EXISTING lets the move overwrite the original. If the move fails, the
			// failure is logged and the original stays as it was.
			Files.move(temp.toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Replacing " + original + " failed : ", e);
		}
	}

	public void writeToFile(Document document, File file) throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		// The transformer factory may not load external DTDs or stylesheets while writing the
		// document.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		// The file is overwritten with the serialized document.
		try (OutputStream output = new FileOutputStream(file)) {
			factory.newTransformer().transform(new DOMSource(document), new StreamResult(output));
		}
	}

	private static String confPath(String fileName) {
		// Example: confPath("web.xml") gives <server.home>/conf/web.xml.
		return System.getProperty("server.home") + File.separator + "conf" + File.separator + fileName;
	}

	/**
	 * Puts the line "id" "scheme://ip:port"; in the map $community_tab $action_route block, in
	 * place of the server's old line.
	 */
	public void addHealthMeter(String scheme, String ip, int port, Long serverID) {
		String healthmeterHint = "map $community_tab $action_route {";
		String communityStart = "\"" + serverID + "\"";
		String content = "\t\t" + communityStart + " \"" + scheme + "://" + ip + ":" + port + "\";";
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp = null;
		boolean success = false;
		// The lock is held for the read, the write and the replace, so two rewrites of nginx.conf
		// cannot interleave.
		synchronized (NGINX_FILE_LOCK) {
			// The temp file is made in nginx.conf's own folder, so the final move stays in a
			// single directory.
			try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()))) {
				String line;
				boolean healthFlag = false;
				while ((line = br.readLine()) != null) {
					String trimmed = line.trim();
					if (healthFlag) {
						// The quotes in communityStart make the match exact. The old line for "5"
						// is dropped, but a line for "51" is kept, because it does not start with
						// "5" followed by a closing quote.
						if (trimmed.startsWith(communityStart)) {
							continue;
						}
						if (trimmed.startsWith("}") && !line.startsWith("#")) {
							// The new line is written just before the block's closing brace, and
							// the brace is copied after it. Lines outside the block are copied
							// unchanged, and a file without the block is copied as it is.
							fw.write(content + System.lineSeparator());
							healthFlag = false;
						}
					} else if (trimmed.startsWith(healthmeterHint)) {
						healthFlag = true;
					}
					fw.write(line + System.lineSeparator());
				}
				fw.flush();
				success = true;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			} finally {
				// The try-with-resources closes both streams before this finally runs. The temp
				// file replaces nginx.conf only when the whole copy finished without an exception.
				if (success) {
					replaceFile(file, temp);
				}
			}
		}
	}

	/**
	 * Puts back the backuplb- copies backupFilesInLoadbalancer(primary) made.
	 */
	public void revertBackupFilesForLB(boolean primary) {
		String home = System.getProperty("server.home") + File.separator;
		if (primary) {
			// nginx.conf is restored under the same lock as addHealthMeter, so a restore cannot
			// overlap a rewrite. The secondary files are restored without a lock.
			synchronized (NGINX_FILE_LOCK) {
				restoreBackup(home + "nginx" + File.separator + "conf" + File.separator, "nginx.conf");
			}
		} else {
			restoreBackup(home + "conf" + File.separator, "database_params.conf");
			restoreBackup(home + "conf" + File.separator, "customer-config.xml");
			restoreBackup(home + "lib" + File.separator, "AdventNetLicense.xml");
		}
	}

	private void restoreBackup(String folder, String fileName) {
		File backup = new File(folder + BACKUP_PREFIX + fileName);
		if (backup.exists()) {
			// The backup is moved over the live file, so it is used up. A missing backup skips
			// that file.
			replaceFile(new File(folder + fileName), backup);
		}
	}

	/**
	 * Takes the Cluster out of server.xml, server_http.xml and server_https.xml. With all, also
	 * undoes the rest of updateServerXMLForClusterConfig: the SSO valve, the context.xml Manager,
	 * distributable in web.xml and the throttles' Redis.
	 */
	public void removeClusterConfig(boolean all) throws Exception {
		for (String fileName : new String[]{"server.xml", "server_http.xml", "server_https.xml"}) {
			File file = new File(confPath(fileName));
			// A missing file is skipped. The others lose every Cluster element, and a file is
			// written back only when something changed.
			if (!file.exists()) {
				continue;
			}
			Document document = SecurityUtil.getDocumentBuilder().parse(file);
			boolean isChanged = removeElements(document, "Cluster");
			if (all) {
				NodeList valveList = document.getElementsByTagName("Valve");
				for (int i = 0; i < valveList.getLength(); i++) {
					Element valve = (Element) valveList.item(i);
					// Only valves of this exact class are swapped to the plain SingleSignOn class;
					// other valves are left untouched.
					if ("org.apache.catalina.ha.authenticator.ClusterSingleSignOn".equals(valve.getAttribute("className"))) {
						valve.setAttribute("className", "org.apache.catalina.authenticator.SingleSignOn");
						isChanged = true;
					}
				}
			}
			if (isChanged) {
				writeToFile(document, file);
			}
		}
		if (all) {
			File contextFile = new File(confPath("context.xml"));
			Document context = SecurityUtil.createDocumentBuilder(false, false, null).parse(contextFile);
			Element manager = (Element) context.getDocumentElement().getElementsByTagName("Manager").item(0);
			// The Manager is changed only when its className is LBDeltaManager. Its cluster
			// attributes are removed, and pathname is set to an empty string.
			if (manager != null && "com.calvodex.servicedesk.loadbalancer.LBDeltaManager".equals(manager.getAttribute("className"))) {
				for (String attribute : new String[]{"className", "expireSessionsOnShutdown", "notifyListenersOnReplication", "persistAuthenticationNotes"}) {
					manager.removeAttribute(attribute);
				}
				manager.setAttribute("pathname", "");
				writeToFile(context, contextFile);
			}
			File webFile = new File(confPath("web.xml"));
			Document web = SecurityUtil.createDocumentBuilder(false, false, null).parse(webFile);
			// The file is written only when at least one distributable element was removed.
			if (removeElements(web, "distributable")) {
				writeToFile(web, webFile);
			}
			// A null host removes the throttles' Redis key from security-properties.conf.
			addOrRemoveThrottlesCacheConfigurations(null);
		}
	}

	private static boolean removeElements(Document document, String tagName) {
		NodeList list = document.getElementsByTagName(tagName);
		boolean isRemoved = list.getLength() > 0;
		// The NodeList from getElementsByTagName is live, and removing a node shifts the later
		// indexes. Going from the last index down keeps each index valid.
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Node node = list.item(i);
			node.getParentNode().removeChild(node);
		}
		return isRemoved;
	}

	/**
	 * A primary's configuration reverted: nginx.conf and the other backups back, cluster config
	 * out, ignore.scheduler false, LB properties file gone. The start passes false; the revert is
	 * the same for either value of b.
	 */
	public void deleteLoadbalancer(boolean b) throws Exception {
		// nginx.conf is restored from its backup first, and after that the subclass removes the
		// app server config files.
		revertBackupFilesForLB(true);
		LoadbalancerUtil.getInstance().removeAppServerConfigFiles();
	}

	/**
	 * Turns on the host's default response headers for a load-balanced server.
	 */
	public void updateDefaultResponseHeadersForLB() throws IOException {
		// Sets the key to "true" in security-properties.conf and leaves the other keys as they
		// are.
		updateSecurityProperty("loadbalancer.default.response.headers", "true");
	}

	/**
	 * The Redis that throttling counts in: set to redisIp, or taken out when it is null.
	 */
	public void addOrRemoveThrottlesCacheConfigurations(String redisIp) throws IOException {
		updateSecurityProperty(THROTTLES_REDIS_HOST, redisIp);
	}

	/**
	 * Moves the throttles' Redis to ip when it is configured.
	 */
	public void updateThrottleCacheConfiguration(String ip) throws IOException {
		// Only an existing key is changed, so this never turns throttling Redis on. A null ip also
		// leaves the file untouched.
		if (ip != null && loadProperties(confPath("security-properties.conf")).containsKey(THROTTLES_REDIS_HOST)) {
			addOrRemoveThrottlesCacheConfigurations(ip);
		}
	}

	private void updateSecurityProperty(String key, String value) throws IOException {
		String path = confPath("security-properties.conf");
		// Read-modify-write of the whole file. If the file is missing, it is created holding just
		// this key.
		Properties props = loadProperties(path);
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		storeProperties(path, props);
	}
}
