/*
 * Coordinates a group of app servers behind an nginx front end, from the side of one server,
 * through a lazily created singleton. Outbound calls go to a peer's /loadBalancerHandshake
 * endpoint with lb_token and handshake_token headers, a per-peer trust store for https, and a
 * session cookie reused across calls. Cache-sync tasks run on a shared bounded pool. Pending
 * file-sync rows are replayed from the database onto disk, and Tomcat XML and nginx.conf are
 * rewritten for clustering, with nginx edits copied line by line to a temp file under
 * NGINX_FILE_LOCK. Importing a secondary runs connectivity checks before any file is changed.
 */
package com.calvodex.servicedesk.loadbalancer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.loadbalancer.cache.LoadbalancerCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.service.LoadbalancerWatchDirectory;
import com.calvodex.servicedesk.loadbalancer.task.LoadbalancerCacheSyncTask;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.jedis.v448.Jedis;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchKey;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * There are no static imports, so names used here without being declared, such as NGINX_FILE_LOCK,
 * isLBLicense, is_other_members_alive_banner, getCurrentServerID, writeToFile, replaceFile and the
 * status-name lookups, are inherited from AELoadbalancerUtil.
 */
public class LoadbalancerUtil extends AELoadbalancerUtil {

	public static final Logger LOGGER = Logger.getLogger(LoadbalancerUtil.class.getName());
	/**
	 * The single shared instance, created on the first getInstance call and then returned to every
	 * caller.
	 */
	private static LoadbalancerUtil util = null;
	/**
	 * Holds the CryptTag value taken from import data by getSecondaryServerTimeDiff and
	 * validateImportConfiguration. Later steps use it to decrypt the DB password and to re-encrypt
	 * keystore and ID values.
	 */
	private String primary_server_crypt_tag_key = null;
	/**
	 * Read by validateImportConfiguration as the handshake_token it sends with
	 * configured_secondary_appserver.
	 */
	private String new_secondary_server_token = null;
	/**
	 * Maps a FILE_NAME value, relative to server.home, to the time in milliseconds when
	 * invokePendingFileSyncTask wrote it outside a startup replay. Callers read entries through
	 * avoidDuplicateFileSyncCache and clear them through removeFromDuplicateFileSyncCache.
	 */
	private HashMap<String, Long> avoid_duplicate_filesync = new HashMap<String, Long>();
	/**
	 * An nginx.conf line that starts with this character is never taken as a block's closing brace
	 * by the rewriting loops, even if it contains one.
	 */
	private  static final String COMMENT_CHAR = "#";
	/**
	 * Runs LoadbalancerCacheSyncTask instances submitted by notifyCacheSyncToOtherAppServer.
	 * Because only one instance is ever built, every cache-sync task shares this pool.
	 */
	private ExecutorService executor = null;
	private static final int CORE_POOL_SIZE = 4;
	private static final int MAX_POOL_SIZE = 6;
	/**
	 * Measured in milliseconds by the constructor, so threads above the core four are kept for 3
	 * seconds when idle.
	 */
	private static final int KEEP_ALIVE_TIME = 3000;
	private static final int QUEUE_CAPACITY = 300;
	/**
	 * Static and bounded. When all six threads are busy and 300 tasks are waiting, execute throws
	 * RejectedExecutionException, which notifyCacheSyncToOtherAppServer catches and logs.
	 */
	private static final BlockingQueue<Runnable> QUEUE = new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY);
	/**
	 * Server ID to bucket name to cache keys or table names collected while that server is not
	 * CONNECTED. The bucket names are pending_update_lru_cache, pending_remove_cache and
	 * pending_remove_cache_table, and addServerInPendingSync creates all three.
	 */
	private static final HashMap<Long,HashMap<String,HashSet<String>>> PENDING_SYNC_CACHES = new HashMap<>();
	/**
	 * Compared as exact strings with FILE_NAME values during file-sync replay. Only rows whose
	 * names use this backslash form trigger license revalidation.
	 */
	private static final ArrayList<String> LICENSE_FILES = new ArrayList<String>(Arrays.asList("\\lib\\AdventNetLicense.xml", "\\lib\\petinfo.dat","\\lib\\product.dat"));
	/**
	 * Common-cache key under which getInetAddressOfConnectedServers stores its
	 * host-to-receiver-ports map.
	 */
	public static final String INET_ADDRESS_MAP = "Inet_Address_Map";
	/**
	 * Name=value pair of the last SDPSESSIONID cookie any peer returned. It is sent as the Cookie
	 * header on later handshake calls so they reuse that session.
	 */
	private String dummy_jsessionid;

	/**
	 * Lock for the attachment-path-down switch, so only one thread marks the path down and
	 * disables the secondaries.
	 */
	private static final Integer SYNC_INT = Integer.valueOf(1);
	/**
	 * Product-specific user-agent prefix, computed once. The server ID is appended to it when
	 * trust stores are added or removed.
	 */
	public static String lbUserAgent = null;
	/**
	 * Lock around creating a missing trust store and fetching its socket factory in
	 * notifyToOtherAppServer.
	 */
	private static final Integer TRUST_STORE_SYNC_INT = Integer.valueOf(1);
	public boolean update_server_status = true;

	/**
	 * Builds the cache-sync pool from the constants above, with the static QUEUE as its work
	 * queue.
	 */
	private LoadbalancerUtil () {
		if (this.executor == null) {
			this.executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, QUEUE);
		}
	}

	/**
	 * Lazily creates the singleton on first use. Every later call returns the same object, and so
	 * the same executor and field state.
	 */
	public static LoadbalancerUtil getInstance() {
		if ( util == null) {
			util = new LoadbalancerUtil();
		}
		return util;
	}

	/**
	 * Sends one handshake action to a peer and returns its JSON reply when isResponseNeeded is
	 * true. It returns null on asset builds, when no reply is needed, or when anything throws. The
	 * action picks the HTTP method. Four actions use PUT and ten use POST, both carrying
	 * input_data in the form body. Any other action uses GET with input_data in the query string.
	 * For example, time_diff becomes GET /loadBalancerHandshake?action=time_diff&input_data=... .
	 */
	public JSONObject notifyToOtherAppServer(String action,String scheme,String name,int port,JSONObject parameters,String token,boolean isResponseNeeded,Long fromServerID,Long toServerID){
		try{
			if (MDHSettings.getInstance().isAssetBuild()) {
				return null;
			}
			String path = "/loadBalancerHandshake?action="+action;
			String paramString = "";
			if (parameters != null) {
				// The whole parameter object is serialised to JSON and form-encoded as a single
				// input_data field. When parameters is null the string stays empty, so a GET URL
				// ends in a bare "&".
				paramString = "input_data="+java.net.URLEncoder.encode(parameters.toString());
			}
			String method;
			if("sync_inactive_sessions".equals(action) || "remove_secondary_server".equals(action) || "configured_secondary_appserver".equals(action) || "update_secondary_appserver_port".equals(action)) {
				method = "PUT";
			}
			else if("validate_encryption_key".equals(action) || "prerequisite_tasks_to_connect_app_server".equals(action) || "remove_cache".equals(action) || "sync_ws_message".equals(action) || "update_lru_cache".equals(action) || "sync_user_cache".equals(action) || "sync_user_roles".equals(action) || "reload_metadata".equals(action) || "generate_support_log".equals(action) || "add_mickey_cache_key".equals(action)) {
				method = "POST";
			}
			else {
				path = path+ "&" + paramString;
				method = "GET";
			}
			URL urlObj = new URL(scheme,name,port,path);
			HttpURLConnection con ;
			if ("https".equals(scheme)) {
				con = (HttpsURLConnection) urlObj.openConnection();
				SSLSocketFactory sslSocket = null;
				// Trust stores are kept per direction, so a call from server 3 to server 7 uses
				// module LOAD_BALANCER_3_to_7.
				String module =  "LOAD_BALANCER_" + getCurrentServerID() + "_to_" + toServerID;
				try {
					// An existing trust store is reused. Otherwise one is created under
					// TRUST_STORE_SYNC_INT and its factory fetched, so concurrent first calls to
					// the same peer do not both create it.
					if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module)) {
						sslSocket = PKIXPathUtil.getInstance().getSocketFactoryForModule(module);
					}
					if (sslSocket == null) {
						synchronized (TRUST_STORE_SYNC_INT) {
							if (sslSocket == null) {
								addCustomTrustStoreConfiguration(toServerID, scheme, name, port);
								sslSocket = PKIXPathUtil.getInstance().getSocketFactoryForModule(module);
							}
						}
					}
				} catch(Exception e) {
					removeCustomTrustStoreConfiguration(toServerID, scheme);
					addCustomTrustStoreConfiguration(toServerID, scheme, name, port);
					sslSocket = PKIXPathUtil.getInstance().getSocketFactoryForModule(module);
				} 
				((HttpsURLConnection) con).setSSLSocketFactory(sslSocket);
				((HttpsURLConnection) con).setHostnameVerifier((hostname, session) -> true);
			} else {
				con = (HttpURLConnection) urlObj.openConnection();
			}
			// Replays the session cookie captured from an earlier response, if any.
			if (dummy_jsessionid != null) {
				con.setRequestProperty("Cookie", dummy_jsessionid);
			}
			con.setRequestMethod(method);
			// A peer that does not accept within 10 s, or does not answer within 20 s, surfaces as
			// an exception, and the method returns null.
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			con.setUseCaches(false);
			// These four actions go out without a handshake_token header. Every other action gets
			// a token generated for this from/to server pair.
			if(!(action.equals("validate_encryption_key") || action.equals("time_diff") || action.equals("configured_secondary_appserver")||action.equals("validate_secondary_server_configuration"))){
				String handshakeToken = generateHandshakeToken(fromServerID, toServerID);
				con.setRequestProperty("handshake_token", handshakeToken);
			}
			// Falls back to this server's own load-balancer token when the caller passes none.
			if (token == null) {
				token = getLoadbalancerToken();
			}
			con.setRequestProperty("lb_token", token);
			JSONObject responseObj = null;
			// PUT and POST carry paramString as the body, which is empty when parameters is null.
			// GET already has it in the URL.
			if(!"GET".equals(method)) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				con.getOutputStream().write(paramString.getBytes(StandardCharsets.UTF_8));
			}
			con.connect();
			// Reading the response code sends the request and waits for the status line.
			int responseCode = con.getResponseCode();
			// Only the part before the first ";" of each SDPSESSIONID cookie is kept, and a later
			// matching header overwrites an earlier one.
			List<String> cookies = con.getHeaderFields().get("Set-Cookie");
			if (cookies != null) {
				for (String cookie : cookies) {
					if (cookie.startsWith("SDPSESSIONID=")) {
						this.dummy_jsessionid = cookie.split(";")[0];
					}
				}
			}
			if (isResponseNeeded) {
				// Non-200 replies are read from the error stream. The body must still be JSON, or
				// the JSONException reaches the outer catch and the caller gets null.
				InputStream input = responseCode == 200 ? con.getInputStream() : con.getErrorStream();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						response.append(line).append("\n");
					}
					responseObj = new JSONObject(response.toString());
				}
			}
			return responseObj;
		}
		catch (Exception e){
			LOGGER.log(Level.INFO,"Exception occurred during send notification to other app server ::: MSG : {0}",e.getMessage());
			return null;
		}
	}

	/**
	 * Picks one of two fixed prefixes by comparing MDHLicense's product name with a single
	 * expected value, then caches it in the static field.
	 */
	private String getUserAgent(){
		if (lbUserAgent == null) {
			lbUserAgent = "AdventNet CalvoDex AssetExplorer".equals(MDHLicense.getInstance().getProductName())?"AssetExplorer_":"ServiceDesk Plus_";
		}
		return lbUserAgent;
	}

	/**
	 * Maps this server's STATUSID to its status name. Returns null when this server has no details
	 * row.
	 */
	public String getCurrentServerStatus() throws Exception{
		Row rowObj = getCurrentServerDetails();
		if(rowObj != null){
			return getLoadbalancerStatusName(rowObj.getLong("STATUSID"));
		}
		return null;
	}

	/**
	 * Loads the whole LoadbalancerFileSyncOperation table once, caches it with that table as its
	 * dependency, then finds the row whose NAME matches.
	 */
	public Long getFileSyncOperationID(String operationName) throws Exception{

		DataObject operations = (DataObject)CacheUtil.getFromCache("LOADBALANCER_FILE_SYNC_OPERATION");
		if(operations == null) {
			operations = DataAccessUtil.getInstance().get("LoadbalancerFileSyncOperation", (Criteria) null);
			List<String> tableList = new ArrayList<String>();
			tableList.add("LoadbalancerFileSyncOperation");
			CacheUtil.addToCache("LOADBALANCER_FILE_SYNC_OPERATION", operations, tableList);
		}
		Criteria cri = new Criteria(Column.getColumn("LoadbalancerFileSyncOperation","NAME"),operationName,QueryConstants.EQUAL);
		Row row = operations.getRow("LoadbalancerFileSyncOperation", cri);
		return row.getLong("ID");
	}

	/**
	 * Reverse of getFileSyncOperationID, sharing the same cached DataObject and looking up by ID
	 * instead of NAME.
	 */
	private String getFileSyncOperationName(Long id) throws Exception{
		DataObject operations = (DataObject)CacheUtil.getFromCache("LOADBALANCER_FILE_SYNC_OPERATION");
		if(operations == null) {
			operations = DataAccessUtil.getInstance().get("LoadbalancerFileSyncOperation", (Criteria) null);
			List<String> tableList = new ArrayList<String>();
			tableList.add("LoadbalancerFileSyncOperation");
			CacheUtil.addToCache("LOADBALANCER_FILE_SYNC_OPERATION", operations, tableList);
		}
		Criteria cri = new Criteria(Column.getColumn("LoadbalancerFileSyncOperation","ID"),id,QueryConstants.EQUAL);
		Row row = operations.getRow("LoadbalancerFileSyncOperation", cri);
		return row.getString("NAME");
	}

	/**
	 * Takes this server out of the group. It marks itself DISCONNECTED if it is CONNECTED, then
	 * sends self_down_mode with is_appserver_removed true to every secondary whose status is
	 * CONNECTED or DISCONNECTED, without waiting for replies. The finally block runs
	 * disableAllSecondaryServers even when a lookup or a notification throws.
	 */
	public void shutdownAllSecondaryServer() throws Exception{
		try {
			Long fromServerID=getCurrentServerID();
			if(fromServerID!=null) {
				if("CONNECTED".equals(getCurrentServerStatus())) {
					updateLoadbalancerServerStatus(fromServerID,"DISCONNECTED");
				}
				DataObject dObject=getAllSecondaryServersDO();
				if(dObject!=null && dObject.containsTable("LoadbalancerAppServerDetails")) {
					Row rowObj = null ;
					Long toServerID=null;
					Iterator<?> it=dObject.getRows("LoadbalancerAppServerDetails");
					while(it.hasNext()){
						rowObj = (Row)it.next() ;
						if("CONNECTED".equals(getLoadbalancerStatusName(rowObj.getLong("STATUSID"))) || "DISCONNECTED".equals(getLoadbalancerStatusName(rowObj.getLong("STATUSID")))){
							toServerID=rowObj.getLong("ID");
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("is_appserver_removed", true);
							notifyToOtherAppServer("self_down_mode",rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"),jsonObj,null,false,fromServerID,toServerID);	
						}
					}
				}
			}
			}
			finally{
				disableAllSecondaryServers();
			}
	}

	/**
	 * Filters the cached all-servers DataObject by ID. Returns null for a null ID or when there
	 * are no server rows.
	 */
	public Row getServerDetailsByID(Long serverID) throws Exception {
		if(serverID != null){
			DataObject dObject = getAllAppServersDO();
			if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
				return dObject.getRow("LoadbalancerAppServerDetails",new Criteria(Column.getColumn("LoadbalancerAppServerDetails","ID"),serverID,QueryConstants.EQUAL));
			}
		}
		return null;
	}

	/**
	 * True when some non-primary server row matches either the host name or the IP. The OR is
	 * built first and the ISPRIMARY test is ANDed onto it, so a matching primary row does not
	 * count. Lookup errors are logged and give false.
	 */
	public boolean isAlreadyConfigured(String name,String ipAddress){
		try{
			DataObject dObject = getAllAppServersDO();
			if (dObject == null || !dObject.containsTable("LoadbalancerAppServerDetails")) {
				return false;
			}
			Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails","NAME"),name,QueryConstants.EQUAL);
			cri = cri.or(new Criteria(Column.getColumn("LoadbalancerAppServerDetails","IP_ADDRESS"),ipAddress,QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("LoadbalancerAppServerDetails","ISPRIMARY"),Boolean.valueOf(false),QueryConstants.EQUAL));
			dObject=dObject.getDataObject("LoadbalancerAppServerDetails",cri);
			if(dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
				return true;
			}
		}
		catch(Exception e){
           LOGGER.log(Level.INFO,"Exception occurred: {0}",e);
		}
		return false;
	}
	
	/**
	 * Probes a peer's status servlet without the per-peer trust store. It returns true only for a
	 * 200 reply whose whole body equals the expected running marker, or when the TLS handshake
	 * fails on the certificate.
	 */
	public boolean isSecondaryServerRunning(String scheme,String name,int port,String lb_token) {

		boolean result=false;
		BufferedInputStream connectionInputStream=null;
		ByteArrayOutputStream connectionOutputStream=null;
		try {
			String url=scheme+"://" + name+":"+port+"/servlets/SDServerStatusServlet";
			URL urlObj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
			if ("https".equals(scheme)) {
				con = (HttpsURLConnection) urlObj.openConnection(); 
			}
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			if (lb_token != null) {
				con.setRequestProperty("lb_token", lb_token);
			}
			con.setConnectTimeout(10000); //10 seconds timeout.
			con.setReadTimeout(10000);
			con.connect();
			if (con.getResponseCode()==HttpURLConnection.HTTP_OK)
			{
				//OK
				connectionInputStream = new BufferedInputStream(con.getInputStream());
				connectionOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096]; 
				int length = -1;

				// Copies the body in 4 KB chunks until end of stream, so the comparison below sees
				// the complete reply.
				while ((length = connectionInputStream.read(buffer, 0, buffer.length)) != -1){
					connectionOutputStream.write(buffer, 0, length);
				}

				byte[] responseArray = connectionOutputStream.toByteArray();
				if(responseArray.length > 0)
				{
					String resultString = new String(responseArray);
					if (resultString.equals("ServiceDeskServerRunning"))  {
						result = true;
					}
				}
			}
		}
		catch(Exception e){
			// String.valueOf turns a null message into "null", so the indexOf check cannot throw
			// here. Either a CertificateException in the message or an SSLHandshakeException class
			// name counts as running, since some server answered over TLS.
			int i = String.valueOf(e.getMessage()).indexOf("CertificateException");
			int j = e.getClass().toString().indexOf("javax.net.ssl.SSLHandshakeException"); 
			if ((i!=-1) || j!=-1)    //Server certificate exception got thrown.
			{
				result = true;
			}
		}
		finally {
			try {
				connectionInputStream.close();
				connectionOutputStream.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Lighter probe of a peer's root path. For https it uses the per-peer trust store and creates
	 * it first if it is missing. Only an HTTP 200 counts as reachable, and every exception is
	 * logged and gives false.
	 */
	public boolean checkAppServerReachability(String scheme,String name,int port,String lb_token, Long serverID) {

		try {
			URL urlObj = new URL(scheme, name, port, "");
			HttpURLConnection con;
			if ("http".equalsIgnoreCase(scheme)) {
				con = (HttpURLConnection) urlObj.openConnection();
			} else {
				con = (HttpsURLConnection) urlObj.openConnection();
				String module =  "LOAD_BALANCER_" + getCurrentServerID() + "_to_" + serverID;
				if (PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module)) {
					((HttpsURLConnection) con).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(module));
				} else {
					addCustomTrustStoreConfiguration(serverID, scheme, name, port);
					((HttpsURLConnection) con).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule(module));
				}
				((HttpsURLConnection) con).setHostnameVerifier((hostname, session) -> true);
			}
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			if (lb_token != null) {
				con.setRequestProperty("lb_token", lb_token);
			}
			con.setConnectTimeout(10000); //10 seconds timeout.
			con.setReadTimeout(10000);
			con.connect();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
			return false;
		}
		return true;
	}

	/**
	 * Checks twice, once outside and once inside the SYNC_INT lock, so only one thread switches to
	 * standalone when the network attachment path disappears. That thread marks the path down,
	 * starts watching it, disables the secondaries and sends the network-path-down notification.
	 * Every call then replays this server's pending file syncs as a non-startup run.
	 */
	public void changeToStandaloneIfAttachPathDown(){
		try{
			if(!isAttachmentPathDown()){
				synchronized (SYNC_INT) {
					if(!isAttachmentPathDown() && !isNetworkPathUp()){
						setAttachmentPathStatus(true);
						LoadbalancerWatchDirectory.watchNetworkPath();
						disableAllSecondaryServers();
						sendNotitifactionForLoadbalancer("network-path-down");
					}	
				}
			}
			invokePendingFileSyncTask(getCurrentServerID(),false);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception at network-path-down notify : ",e);
		}
	}

	/**
	 * Only a path starting with a backslash, a UNC share, can count as up. A local path such as
	 * C:\attachments returns false even if it exists.
	 */
	public boolean isNetworkPathUp() {
		try {
			String attachmentPath=ServiceDeskUtil.getInstance().getAttachmentPath();
			if(!attachmentPath.startsWith("\\")){
				return false;
			}
			File networkPath=new File(attachmentPath);
			return networkPath.exists();		
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception : ",e);
			return false;
		}
	}

	/**
	 * Applies to local disk every file-sync row mapped to serverID that is not yet synced, then
	 * marks each applied mapping IS_SYNCED. Each row is handled in its own try, so one failure is
	 * logged, leaves only that mapping unsynced for the next call, and the loop moves on.
	 * isServerStarted true marks a startup replay, which skips recording write times in
	 * avoid_duplicate_filesync.
	 */
	public void invokePendingFileSyncTask(Long serverID,boolean isServerStarted) { 
		try{
			if(isEnabled()){
				SelectQuery sql=new SelectQueryImpl(Table.getTable("LoadbalancerFileMapping"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileMapping", "ID"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileMapping", "APPSERVER_ID"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileMapping", "IS_SYNCED"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "ID"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "MODIFIED_TIME"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "FILE_NAME"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "OPERATION_ID"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerFileSync", "FILE_DATA"));
				sql.addJoin(new Join("LoadbalancerFileMapping", "LoadbalancerFileSync",new String[] { "FILE_SYNC_ID" }, new String[] { "ID" }, 2));
				// Only this server's mappings whose IS_SYNCED is false are fetched, so rows
				// already applied are not replayed.
				Criteria cri = new Criteria(Column.getColumn("LoadbalancerFileMapping","APPSERVER_ID"),serverID,QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("LoadbalancerFileMapping","IS_SYNCED"),Boolean.valueOf(false),QueryConstants.EQUAL);
				sql.setCriteria(cri);
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if(dObject.containsTable("LoadbalancerFileSync")) {
					Row rowObj = null ;
					Long syncID=null;
					String operation=null;
					String fileName=null;
					boolean licenseFileSync=false;
					String homeDir = System.getProperty("server.home");
					Iterator<?> it = dObject.getRows("LoadbalancerFileSync");
					while(it.hasNext()){
						try {
							rowObj =  (Row)it.next() ;
							syncID=rowObj.getLong("ID");
							Long operationID=rowObj.getLong("OPERATION_ID");
							operation=getFileSyncOperationName(operationID);
							fileName = rowObj.getString("FILE_NAME");
							String filePath = homeDir + File.separator + fileName;  
							File file = new File(filePath);
							// A row is applied and marked synced only when the resolved absolute
							// path string begins with server.home's absolute path. Other rows are
							// neither written nor marked.
							if(file.getAbsolutePath().startsWith(new File(homeDir).getAbsolutePath())){
								// Records when this file was written so the name can later be
								// looked up through avoidDuplicateFileSyncCache. Startup replays
								// leave no entry.
								if(operation != null && !isServerStarted && filePath != null){
									avoid_duplicate_filesync.put(fileName,System.currentTimeMillis());
								}
								// Any replayed license file triggers a single license revalidation
								// after the loop.
								if (!licenseFileSync && LICENSE_FILES.contains(fileName)) {
									licenseFileSync = true;
								}
								// Creates the directory, and its parents when needed, then
								// registers it with the watch service unless a watch key already
								// maps to this path. Paths containing IMPORT_RESULTS go through
								// registerAll instead of registerDirectory.
								if("REGISTER_DIRECTORY".equals(operation)){
									if(!file.getParentFile().exists()){
										file.getParentFile().mkdirs();
										file.mkdir();
									}
									else if(!file.exists()){
										file.mkdir();
									}
									if(!LoadbalancerWatchDirectory.getInstance().keys.containsValue(new File(filePath).toPath())){
										if(filePath.contains(LoadbalancerConstants.IMPORT_RESULTS))	{
											LoadbalancerWatchDirectory.getInstance().registerAll(new File(filePath).toPath());
										}
										else{
											LoadbalancerWatchDirectory.getInstance().registerDirectory(new File(filePath).toPath());	
										}
									}
								}
								else if(operation.startsWith("ENTRY_")){
									// Directories are removed recursively through deleteDirectory,
									// which also drops their watch keys. Plain files are deleted
									// only if present.
									if("ENTRY_DELETE".equals(operation)){
										Path directoryToBeDeleted = new File(filePath).toPath();
										if (Files.isDirectory(directoryToBeDeleted, LinkOption.NOFOLLOW_LINKS)) {
											deleteDirectory(directoryToBeDeleted);
										}
										else{
											if(file.exists()){
												file.delete();
											}
										}
									}
									else{
										// Every other ENTRY_ operation writes the stored blob over
										// the file. The file, with its parent directories, is
										// created first when it is missing or when the operation
										// is ENTRY_CREATE.
										if(!file.exists() || "ENTRY_CREATE".equals(operation)){
											file.getParentFile().mkdirs();
											file.createNewFile();
										}
										InputStream fileData = null;
										byte[] bytes=null;
										try{
											try{
												fileData = rowObj.getBlob("FILE_DATA");
												// A null blob or one reporting no available bytes
												// leaves bytes null. Nothing is written, but the
												// mapping is still marked synced below.
												if ( fileData!= null && fileData.available() != 0 ) {
													bytes = IOUtils.toByteArray(fileData);
												}
											}finally{
												IOUtils.closeQuietly(fileData);
											}
											if(bytes != null){
												// retry the write once after a short pause
												for(int i=0 ; i<2 ; i++){
													try{
														FileUtils.writeByteArrayToFile(file, bytes);
														break;
													}catch(Exception e){
														if(i >= 1){
															// A second write failure is rethrown to the per-row
															// catch, so this mapping stays unsynced.
															throw e;
														}
														Thread.sleep(300);
													}
												}
											}
										}
										catch(Exception e){
											throw e;
										}
									}
								}
								// Marks only this server's mapping for this sync row. Other
								// servers' mappings to the same file keep their own IS_SYNCED
								// state.
								Criteria criteria = new Criteria(Column.getColumn("LoadbalancerFileMapping", "APPSERVER_ID"),serverID, QueryConstants.EQUAL);
								criteria = criteria.and(Column.getColumn("LoadbalancerFileMapping","FILE_SYNC_ID"), syncID, QueryConstants.EQUAL);
								UpdateQuery upQuery = new UpdateQueryImpl("LoadbalancerFileMapping");
								upQuery.setUpdateColumn("IS_SYNCED", Boolean.valueOf(true));
								upQuery.setCriteria(criteria);
								ResourcesUtil.getInstance().update(upQuery);
							}	
						}
						catch(Exception e){
							LOGGER.log(Level.SEVERE,"Exception : ", e);
						}
					}
					// Revalidates against the replayed license file, using the first entry of its
					// user list, then reloads MDHLicense's properties so the new license takes
					// effect in this process.
					if (licenseFileSync) {
						String license_file = homeDir + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
						CMDClass cmd = new CMDClass();
						String ausNo = (String) cmd.getUserList(license_file).elementAt(0);
						LUtil.setISMP(true);
						Validation.getInstance().doValidation(homeDir, ausNo, license_file, false);
						MDHLicense.getInstance().initLicenseProps();
					}	
				}
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception : ", e);
		}
	}
	
	/**
	 * Deletes a tree bottom-up: each file is removed as it is visited, and each directory after
	 * its contents. Once a directory is gone, any watch key registered for that exact path is
	 * cancelled and removed from the watcher's map. The first IOException stops the walk and
	 * reaches the caller.
	 */
	public static void deleteDirectory(Path directoryToDelete) throws IOException {
        Files.walkFileTree(directoryToDelete, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file); // Delete the file
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exc) throws IOException {
                Files.delete(directory); // Delete the directory after files inside it are deleted
                Iterator<Map.Entry<WatchKey, Path>> iterator = LoadbalancerWatchDirectory.getInstance().keys.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<WatchKey, Path> entry = iterator.next();
                    if (entry.getValue().equals(directory)) {
                        entry.getKey().cancel();
                        iterator.remove();
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

	/**
	 * Copies the configured home directories to the network attachment path on a new background
	 * thread, so the caller returns at once. Status goes to SYNC_INPROGRESS, then CONNECTED when
	 * one pass counts every directory as done, or SYNC_FAILED after three attempts. For example, a
	 * setting of "a,b,c" needs all three counted in the same attempt.
	 */
	public void moveFilesToNetworkPath(long primaryID,String status) throws DataAccessException{
		new Thread(new Runnable(){
			@Override
			public void run(){
				int attemptCount=0;
				boolean isSuccess=false;
				String networkPath=null;
				try {
					networkPath = ServiceDeskUtil.getInstance().getAttachmentPath();
					updateLoadbalancerServerStatus(primaryID, "SYNC_INPROGRESS");
					if(networkPath != null){
						String value = getLoadbalancerConfigValue("directories_to_be_moved_to_networkpath");
						String[] directories=value.split(",");
						int totalCount=directories.length;	
						File networkFile =new File(networkPath);
						// Three attempts, with attemptCount 0 to 2. An attempt that finds the path
						// missing sleeps 2 s and moves to the next attempt.
						for(;attemptCount<=2;attemptCount++){
							try{
								if(networkFile.exists()){
									int successCount=0;
									for (String fileName:directories) {
										String homeDir = System.getProperty("server.home");
										String fromDirectoryFile = homeDir + File.separator + fileName;
										String toDirectoryPath = networkPath + File.separator + fileName;	
										File srcDir = new File(fromDirectoryFile);
										File destDir = new File(toDirectoryPath);	
										// A directory whose source or destination fails these
										// prefix checks is not counted. totalCount then cannot be
										// reached, and the server ends as SYNC_FAILED.
										if(srcDir.getAbsolutePath().startsWith(new File(homeDir).getAbsolutePath()) && destDir.getAbsolutePath().startsWith(networkPath)){								
											// An existing LuceneIndex copy at the destination is
											// renamed to a free name based on "LuceneIndex_old"
											// before the new copy is made.
											if(fileName.equals("LuceneIndex") && destDir.exists()){
												File target = getAvailableFolderName(new File(toDirectoryPath + "_old"));
												destDir.renameTo(target);
											}
											try{
												if(srcDir.exists()){
													// Robocopy runs without its job header and summary,
													// retrying each failed file 3 times with 5 seconds
													// between tries. A missing source directory is still
													// counted as done.
													String command="robocopy \""+fromDirectoryFile+"\" \""+toDirectoryPath+"\" /NJH /NJS /R:3 /W:5";	
													invokeLoadbalancerRobocopyProcess(networkPath, command);
												}
												successCount++;
											}
											catch(Exception e){
												LOGGER.log(Level.INFO,"MOVE TO NETWORK PATH FAILED");
											}
										}
									}
									if(totalCount==successCount){
										updateLoadbalancerServerStatus(primaryID,"CONNECTED");
										isSuccess=true;
										break;
									}
								}else{
									LOGGER.log(Level.WARNING,"Network Path Down. File Sync process are in hold.");
									Thread.sleep(2000);
								}
							}
							catch(Exception e){
								LOGGER.log(Level.SEVERE,"Exception : ", e);
							}
						}
						if(!isSuccess){
							try{
								updateLoadbalancerServerStatus(primaryID,"SYNC_FAILED");
							}
							catch(Exception e){
								LOGGER.log(Level.SEVERE,"Exception : ", e);
							}
						}	
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO,"Move to file attachment path is failed : ",e.getMessage());
				}      
			}
		}).start();
	}

	/**
	 * Returns null when conf/system_properties.conf is missing or cannot be read, and callers then
	 * skip their update.
	 */
	private Properties getSystemConfigPropForLB() {
		File file =new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
		if(file != null && file.exists())	{
			Properties props =  new Properties();
			try (FileInputStream fis = new FileInputStream(file)) {
				props.load(fis);
				return props;
			} catch (IOException e) {
				LOGGER.log(Level.INFO, "Error occurred when getting system_properties prop file : {0}",e.getMessage());
			}		
		}
		return null;
	}

	/**
	 * Prepares this server's config files for load balancing: it updates the default response
	 * headers, sets ignore.scheduler to false, and adds a health meter for the given server.
	 */
	public void configureLoadBalancerFileChanges(String primaryScheme, String serverName, String ip, int primaryPort, Long id) throws Exception {
		updateDefaultResponseHeadersForLB();
		updateSystemConfigPropForLB("ignore.scheduler", String.valueOf(false));
		addHealthMeter(primaryScheme, ip, primaryPort, id);
	}

	/**
	 * Rewrites the whole file through Properties.store, so any comments and the original key order
	 * in system_properties.conf are not kept. Nothing happens when the file cannot be loaded.
	 */
	private void updateSystemConfigPropForLB(String name,String value) throws IOException {
		Properties props = getSystemConfigPropForLB();
		if(props != null) {
			props.setProperty(name,value);
			try (FileOutputStream fos = new FileOutputStream(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf"))) {
				props.store(fos, null);
			}
		}
	}

	/**
	 * Errors are only logged, so callers continue their cleanup even if the file cannot be
	 * deleted.
	 */
	private void deleteLoadbalancerConfigFile() {
		try {
			File file = new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
			if(file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while deleting nginx_config properties file ::: {0}",e.getMessage());
		}
	}

	/**
	 * Undoes secondary-side setup in order: it restores the backed-up files, resets
	 * ignore.scheduler, removes the cluster config and deletes the load-balancer config file.
	 * validateImportConfiguration calls it when configuration fails part way.
	 */
	public void removeAppServerConfigFiles() throws Exception {
		revertBackupFilesForLB(false);
		updateSystemConfigPropForLB("ignore.scheduler",String.valueOf(false));
		removeClusterConfig(true);
		deleteLoadbalancerConfigFile();
	}

	public String getPrimaryServerCrypTagKey() {
		return this.primary_server_crypt_tag_key;
	}
	
	public void setPrimaryServerCrypTagKey(String key) {
		this.primary_server_crypt_tag_key = key;
	}
	
	public void resetPrimaryServerCrypTagKey() {
		this.primary_server_crypt_tag_key = null;
	}
	
	public String getNewSecondayrServerToken() {
		return this.new_secondary_server_token;
	}
	
	public void setNewSecondayrServerToken(String token) {
		this.new_secondary_server_token = token;
	}

	/**
	 * Keys are FILE_NAME values relative to server.home, as recorded by invokePendingFileSyncTask,
	 * and the value is a millisecond timestamp. Returns null when none is recorded.
	 */
	public Long avoidDuplicateFileSyncCache(String filePath) {
		return avoid_duplicate_filesync.get(filePath);
	}
	
	public void removeFromDuplicateFileSyncCache(String filePath) {
		avoid_duplicate_filesync.remove(filePath);
	}

	/**
	 * True only when the Portals module's Load_Balancer property equals "true", ignoring case.
	 */
	public boolean isLoadbalancerLicenseEnabled(){
		Properties licenseProperties=Wield.getInstance().getModuleProperties("Portals");
		if("true".equalsIgnoreCase(licenseProperties.getProperty("Load_Balancer"))){
			return true;	  
		}
		return false;
	}

	/**
	 * Clears any earlier cluster setup, then rewrites server.xml, server_http.xml and
	 * server_https.xml. In each it adds a Cluster element under the first Service/Engine/Host,
	 * using multicast membership at ipAddress:port and a receiver at hostName:receiver. Afterwards
	 * it updates context.xml and web.xml and sets up throttle caching against redisIP. Any parse
	 * or write error stops the sequence, so files already rewritten stay changed.
	 */
	public void updateServerXMLForClusterConfig(String ipAddress,String port,int receiver,String redisIP,String hostName,String scheme,String cryptKey) throws Exception {
		removeClusterConfig(false);
		List<String> files =  new ArrayList<>();
		String serverHome = System.getProperty("server.home") + File.separator + "conf" + File.separator;
		files.add(serverHome+"server.xml");
		files.add(serverHome+"server_http.xml");
		files.add(serverHome+"server_https.xml");
		for (String fileName : files) {
			File file = new File(fileName);
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document document = docBuilder.parse(file);
			Element rootElement = document.getDocumentElement();
			NodeList serviceList = rootElement.getElementsByTagName("Service");

			Element serviceElement = (Element) serviceList.item(0);
			NodeList engineList = serviceElement.getElementsByTagName("Engine");

			Element engineElem = (Element) engineList.item(0);
			NodeList hostList = engineElem.getElementsByTagName("Host");

			Element hostElement = (Element) hostList.item(0);
			NodeList valveList = hostElement.getElementsByTagName("Valve");
			// With a key for https, the first https Connector's keystorePass is decrypted with the
			// default key and re-encrypted with cryptKey. server_http.xml is left alone.
			if(cryptKey !=null && scheme.equals("https") && !fileName.endsWith("server_http.xml")){
				NodeList connectorList = rootElement.getElementsByTagName("Connector");
				for (int i = 0; i < connectorList.getLength(); i++) {
					Element connectorElement = (Element) connectorList.item(i);
					if (connectorElement.getAttribute("scheme").equals("https")) {
						String currentPwd = CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass"));
						connectorElement.setAttribute("keystorePass", CryptoUtil.encrypt(currentPwd, cryptKey));
						break;
					}
				}
			}
			// Turns an existing single sign-on valve into the cluster version, or notes that one
			// is already there. Only when neither is found is a cluster sign-on valve added inside
			// the Cluster element below.
			boolean isChanged = false;
			String className = "className";
			for (int i = 0; i < valveList.getLength(); i++) {
				Element valveListElement = (Element)valveList.item(i);
				if ("org.apache.catalina.authenticator.SingleSignOn".equals(valveListElement.getAttribute(className))) {
					valveListElement.setAttribute(className, "org.apache.catalina.ha.authenticator.ClusterSingleSignOn");
					isChanged = true;
					break;
				} else if ("org.apache.catalina.ha.authenticator.ClusterSingleSignOn".equals(valveListElement.getAttribute(className))) {
					isChanged = true;
					break;
				}	
			}

			Element clusterElement = document.createElement("Cluster");
			clusterElement.setAttribute("channelSendOptions", "8");
			clusterElement.setAttribute(className, "org.apache.catalina.ha.tcp.SimpleTcpCluster");
			if (!isChanged) {
				Element valveElement2 = document.createElement("Valve");
				valveElement2.setAttribute(className, "org.apache.catalina.ha.authenticator.ClusterSingleSignOn");
				valveElement2.setAttribute("debug", "0");
				clusterElement.appendChild(valveElement2);
			}

			Element channelElement = document.createElement("Channel");
			channelElement.setAttribute(className, "org.apache.catalina.tribes.group.GroupChannel");

			Comment clusterIpComment=document.createComment("Membership address must be within range of 224.0.0.0 to 239.255.255.255");
			channelElement.appendChild(clusterIpComment);

			Element membershipElement = document.createElement("Membership");
			membershipElement.setAttribute("address",ipAddress);
			membershipElement.setAttribute(className, "org.apache.catalina.tribes.membership.McastService");
			membershipElement.setAttribute("dropTime", "5000");
			membershipElement.setAttribute("frequency", "500");
			membershipElement.setAttribute("port", port);
			channelElement.appendChild(membershipElement);

			Element senderElement = document.createElement("Sender");
			senderElement.setAttribute(className, "org.apache.catalina.tribes.transport.ReplicationTransmitter");
			Element transportElement = document.createElement("Transport");
			transportElement.setAttribute(className, "org.apache.catalina.tribes.transport.nio.PooledParallelSender");
			senderElement.appendChild(transportElement);
			channelElement.appendChild(senderElement);

			Comment receiverPortComment=document.createComment("Receiver port must be within range of 4000 to 4100");
			channelElement.appendChild(receiverPortComment);

			// The receiver binds to hostName on the port chosen by the caller.
			// validateImportConfiguration passes the port that getAvailableReceiverPort found
			// free.
			Element receiverElement = document.createElement("Receiver");
			receiverElement.setAttribute("address",hostName);
			receiverElement.setAttribute(className, "org.apache.catalina.tribes.transport.nio.NioReceiver");
			receiverElement.setAttribute("maxThreads", "6");
			receiverElement.setAttribute("port", String.valueOf(receiver));
			receiverElement.setAttribute("selectorTimeout", "5000");
			channelElement.appendChild(receiverElement);

			Element interceptorElement = document.createElement("Interceptor");
			interceptorElement.setAttribute(className, "org.apache.catalina.tribes.group.interceptors.TcpFailureDetector");
			channelElement.appendChild(interceptorElement);

			Element interceptorElement1 = document.createElement("Interceptor");
			interceptorElement1.setAttribute(className, "com.calvodex.servicedesk.loadbalancer.LBMessageDispatchInterceptor");
			channelElement.appendChild(interceptorElement1);
			clusterElement.appendChild(channelElement);

			Element valveElement = document.createElement("Valve");
			valveElement.setAttribute(className, "org.apache.catalina.ha.tcp.ReplicationValve");
			valveElement.setAttribute("filter", "");
			clusterElement.appendChild(valveElement);

			Element valveElement1 = document.createElement("Valve");
			valveElement1.setAttribute(className, "org.apache.catalina.ha.session.JvmRouteBinderValve");
			clusterElement.appendChild(valveElement1);

			Element listenElement = document.createElement("ClusterListener");
			listenElement.setAttribute(className, "org.apache.catalina.ha.session.ClusterSessionListener");
			clusterElement.appendChild(listenElement);

			// The finished Cluster becomes the last child of the Host, and the document is written
			// back before the next file is read.
			hostElement.appendChild(clusterElement);
			writeToFile(document, file);
		}
		updateContextXMLFile();	
		updateWebXML();
		addOrRemoveThrottlesCacheConfigurations(redisIP);
		LOGGER.log(Level.SEVERE, "updateServerXMLForClusterConfig: Update of server.xml is successfully completed.");
	}

	/**
	 * Switches session handling to LBDeltaManager with cookies scoped to "/". Sessions are kept on
	 * shutdown and replicated with listener notifications. This expects context.xml to contain at
	 * least one Manager element.
	 */
	private void updateContextXMLFile() throws Exception {
		File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "context.xml");
		DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
		Document document = db.parse(file);
		Element contextElement =  document.getDocumentElement();
		contextElement.setAttribute("sessionCookiePath", "/");
		NodeList managerList = contextElement.getElementsByTagName("Manager");
		Element managerElement = (Element)managerList.item(0);
		managerElement.setAttribute("className", "com.calvodex.servicedesk.loadbalancer.LBDeltaManager");
		managerElement.setAttribute("expireSessionsOnShutdown", "false");
		managerElement.setAttribute("notifyListenersOnReplication", "true");
		managerElement.setAttribute("persistAuthenticationNotes", "true");
		managerElement.removeAttribute("pathname");
		writeToFile(document, file);
	}

	/**
	 * Adds a distributable element only when none exists, and writes the file only then, so
	 * repeated calls leave web.xml unchanged.
	 */
	private void updateWebXML() throws Exception {
		File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "web.xml");
		DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
		Document document = db.parse(file);
		Element contextElement = document.getDocumentElement();
		NodeList distributeList = contextElement.getElementsByTagName("distributable");
		if (distributeList.getLength() == 0) {
			Element distributeElement = document.createElement("distributable");
			contextElement.appendChild(distributeElement);
			writeToFile(document, file);
		}
	}

	public void notifyCacheSyncToOtherAppServer(String action,JSONObject params) {
		notifyCacheSyncToOtherAppServer(action, params, null);
	}

	/**
	 * Propagates a cache action to the other servers whose status is CONNECTED, DISCONNECTED or
	 * SYNC_INPROGRESS. CONNECTED servers get a LoadbalancerCacheSyncTask on the pool. For the
	 * others, the primary records the keys in PENDING_SYNC_CACHES, provided that server has an
	 * entry. It does nothing when the external cache server is not running or this server has no
	 * details row.
	 */
	public void notifyCacheSyncToOtherAppServer(String action,JSONObject params,List tablesList) {
		try{
			boolean isSleepReq = false;
			if (!isExternalCacheServerRunning()) {
				return ;
			}
			Row row =getCurrentServerDetails();
			if(row == null) {
				return;
			}
			DataObject dObject = null;
			Long fromServerID =row.getLong("ID");
			// When a remove_cache touches LoadbalancerAppServerDetails, through table_details or a
			// cache_key containing that name, peers are read straight from the database rather
			// than from getAllAppServersDO. isSleepReq then spaces the submitted tasks 2 s apart.
			if(action.equals("remove_cache") && ((params.has("table_details") && params.getJSONArray("table_details").toList().contains("LoadbalancerAppServerDetails")) || (params.has("cache_key") && params.getString("cache_key").contains("LoadbalancerAppServerDetails")))) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("LoadbalancerAppServerDetails"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "ID"));	
				sql.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PROTOCOL"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PORT"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition", "NAME"));
				sql.addJoin(new Join("LoadbalancerAppServerDetails","LoadbalancerStatusDefinition",new String[]{"STATUSID"},new String[]{"ID"},1));	
				Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails","ID"), fromServerID, QueryConstants.NOT_EQUAL);
				cri = cri.and(Column.getColumn("LoadbalancerStatusDefinition","NAME"),new String[]{"CONNECTED","DISCONNECTED","SYNC_INPROGRESS"},QueryConstants.IN);	
				sql.setCriteria(cri);
				dObject = DataAccessUtil.getInstance().get(sql);
				isSleepReq = true;
			} else {

				dObject = getAllAppServersDO();
				if(dObject  != null && dObject .containsTable("LoadbalancerAppServerDetails")){
					Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), fromServerID, QueryConstants.NOT_EQUAL);
					cri = cri.and(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), new Long[]{getLoadbalancerStatusID("CONNECTED"),getLoadbalancerStatusID("DISCONNECTED"),getLoadbalancerStatusID("SYNC_INPROGRESS")},QueryConstants.IN);
					dObject = dObject.getDataObject("LoadbalancerAppServerDetails", cri);
				}
			}
			if(dObject.containsTable("LoadbalancerAppServerDetails")){
				LoadbalancerCacheSyncTask task = null;
				Row rowObj = null ;
				String hostName = null;
				Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails");
				while(it.hasNext()){
					rowObj = (Row)it.next() ;
					Long toServerID =  rowObj.getLong("ID");
					if("CONNECTED".equals(getLoadbalancerStatusName(rowObj.getLong("STATUSID")))){
						// Skipped when MDHThreadLocal's additional info for this action is
						// Boolean.TRUE, so nothing is dispatched for that action on this thread.
						if(!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo(action))){
							hostName = rowObj.getString("NAME") ;
							// Each task gets its own copy of params, rebuilt through toMap, rather
							// than the caller's object.
							task = new LoadbalancerCacheSyncTask(action,hostName,new JSONObject(params.toMap()),rowObj);
							try {
								this.executor.execute(task);	
								if (isSleepReq) {
									Thread.sleep(2000);
								}
							} catch (RejectedExecutionException e) {
								LOGGER.log(Level.INFO,"Error while executing mickey cache sync task ::: {0}",e.getMessage());
							}
						}
					}
					else {
						// Only the primary records pending work, only for servers registered
						// through addServerInPendingSync, and only for remove_cache and
						// update_lru_cache.
						if (isPrimary() && PENDING_SYNC_CACHES.containsKey(toServerID) && (action.equals("remove_cache") || action.equals("update_lru_cache"))) {
							// update_lru_cache goes to pending_update_lru_cache. A remove_cache
							// with a cache_key goes to pending_remove_cache, and one without goes
							// to pending_remove_cache_table, which collects tablesList.
							String key = action.equals("update_lru_cache") ? "pending_update_lru_cache" : params.has("cache_key") ? "pending_remove_cache" : "pending_remove_cache_table";
							HashSet<String> value = PENDING_SYNC_CACHES.get(toServerID).get(key);
							if (key.equals("pending_remove_cache_table")) {
								value.addAll(tablesList);
							} else {
								// This path reads cache_key for update_lru_cache as well. A
								// missing key throws, and the outer catch ends the loop for the
								// remaining servers.
								Long helpdeskId = SDPCacheRepositoryImpl.getPortaId();
								String refId = params.getString("cache_key");
								value.add(refId);
								// With a portal ID both forms are stored. For example, key "abc"
								// under portal 5 stores "abc" and "abc-5".
								if (helpdeskId != null) {
									refId = refId + "-" +helpdeskId;
									value.add(refId);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception : " , e);
		}
	}

	/**
	 * Rewrites nginx.conf for a server whose address changed, in two forms: "ip:port" for upstream
	 * entries and ip immediately followed by port for mirror names. For example, host1 on 8080
	 * becomes "host1:8080" and "host18080". A line containing the first form is not checked for
	 * the second.
	 */
	public void updatePortInNginxConfigFile(int oldPort, int newPort, String oldIp, String newIp) {
		String oldServerName = oldIp + ":" + oldPort;
		String newServerName = newIp + ":" + newPort;
		String oldMirror = oldIp + oldPort;
		String newMirror = newIp + newPort;
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp = null;
		boolean success = false;
		synchronized (NGINX_FILE_LOCK) {
			// The temp file is created next to nginx.conf. If creating, reading or writing fails,
			// success stays false and the original file is left as it was.
			try (BufferedReader br = new BufferedReader(new FileReader(file));FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
				String line;
				while ((line = br.readLine()) != null) {
					String trimmed = line.trim();
					if (trimmed.contains(oldServerName)) {
						line = StringUtils.replace(line, oldServerName, newServerName);
					} else if (trimmed.contains(oldMirror)) { 
						line = StringUtils.replace(line, oldMirror, newMirror);
					}
					fw.write(line + System.lineSeparator());
				}
				fw.flush();
				success = true;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			} finally {
				if(success) {
					replaceFile(file, temp);
				}
			}
		}
	}
	
	/**
	 * Creates the trust store for the path from this server to serverID, for https only and only
	 * when it is not yet configured. It passes the local host name and the user-agent prefix plus
	 * serverID. Failures are logged and not thrown, so a caller only sees trouble when it fetches
	 * the socket factory.
	 */
	public synchronized void addCustomTrustStoreConfiguration(Long serverID, String scheme, String name, int port) throws Exception {
		String moduleName = "LOAD_BALANCER_" + getCurrentServerID() + "_to_" + serverID;
		if ("https".equals(scheme) && !PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
			JSONObject parameters = new JSONObject();
			parameters.put("ip-address", InetAddress.getLocalHost().getHostName());
			parameters.put("user-agent",getUserAgent()+serverID);
			try {
				PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(moduleName, name, port, true, parameters);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			}
		}	
	}

	/**
	 * Deletes this server's trust store toward serverID for https only and only when it exists,
	 * under the current thread's helpdesk. Errors propagate.
	 */
	public void removeCustomTrustStoreConfiguration(Long serverID,String scheme) throws Exception{
		if("https".equals(scheme)){
			String moduleName = "LOAD_BALANCER_" + getCurrentServerID() + "_to_" + serverID;
			if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)){	
				JSONObject paramMap = new JSONObject();
				paramMap .put("ip-address", InetAddress.getLocalHost().getHostName());
				paramMap .put("user-agent",getUserAgent()+serverID);
				PKIXPathUtil.getInstance().removeCustomTrustStore(moduleName, MDHThreadLocal.getHelpdesk(), paramMap );
			}
		}

	}

	private void removeMirrorReqConfigurationForAppServer(String name,int port) {
		String mirrorHint="location @mirrorSetup";
		String removeMirror="mirror /secondary"+name+port;
		String removeMirrorblock="location = /secondary"+name+port;
		String luaContent="content_by_lua_block";
		boolean mirrorHintFlag=false;
		boolean removeFlag=false;
		boolean luaSkipFlag=false;
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp= null;
		boolean success=false;
		synchronized (NGINX_FILE_LOCK) {
			try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
				String line;
				while ((line = br.readLine()) != null) {
					String trimmed = line.trim();
					// Inside the block being removed, a content_by_lua_block switches to
					// luaSkipFlag so its own closing brace is swallowed there. The next
					// uncommented "}" outside it then ends the block, and that brace is dropped
					// too.
					if (removeFlag) {
						if (luaSkipFlag) {
							if(trimmed.contains("}") && !line.startsWith(COMMENT_CHAR)){
								luaSkipFlag=false;
							}
							continue;
						}
						else if(trimmed.contains(luaContent)) {
							luaSkipFlag=true;
							continue;
						}
						else if (trimmed.contains("}") && !line.startsWith(COMMENT_CHAR)) {
							removeFlag=false;
						}
						continue;
					} else if (mirrorHintFlag && trimmed.startsWith(removeMirror)) {
						mirrorHintFlag = false;
						continue;
					} else if (trimmed.startsWith(mirrorHint) && !line.startsWith(COMMENT_CHAR)) {
						mirrorHintFlag = true;
					} else if (trimmed.startsWith(removeMirrorblock)) {
						removeFlag=true;
						continue;
					}
					fw.write(line + System.lineSeparator());
				}
				fw.flush();
				success=true;

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : {0}",e.getMessage());
			} finally {
				if(success) {
					replaceFile(file, temp);
				}
			}
		}
	}

	/**
	 * Removes a secondary from nginx.conf. It drops its "server ip:port;" line in the upstream
	 * secondary block, its entry in the community_tab map, and its mirror wiring, then reloads
	 * nginx so the change takes effect.
	 */
	public  void  removeSecondaryServerConfiguration(String ip,int port,long serverID) throws Exception {
		String secondaryHint = "upstream secondary";
		String secondaryServer  = "server "+ip+":"+port+";";
		String healthmeterHint = "map $community_tab $action_route {";
		// Map entries are matched with the ID in quotes, so server 7 matches lines starting
		// "\"7\"" and not "\"70\"".
		String communityStart  = "\"" +serverID+"\"";
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp = null;
		boolean success = false;
		synchronized (NGINX_FILE_LOCK) {
			try (BufferedReader br = new BufferedReader(new FileReader(file));FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
				String line;
				boolean flag = false;
				boolean healthFlag = false;
				while ((line = br.readLine()) != null) {
					// The server line is dropped only after an upstream secondary header has been
					// seen, and only once per header.
					if (flag && line.trim().startsWith(secondaryServer)) {
						flag = false;
						continue;
					}
					if (healthFlag) {
						// A bare uncommented "}" ends the map block search without removing
						// anything.
						if (line.trim().equals("}") && !line.startsWith(COMMENT_CHAR)) {
							healthFlag = false;
						} else if (line.trim().startsWith(communityStart)) {
							healthFlag = false;
							continue;
						}
					}
					if (line.trim().startsWith(secondaryHint)) {
						flag = true;
					} else if (line.trim().startsWith(healthmeterHint)) {
						healthFlag = true;
					}
					fw.write(line + System.lineSeparator());
				}
				fw.flush();
				success = true;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			} finally {
				if(success) {
					replaceFile(file, temp);
				}
			}
		}
		removeMirrorReqConfigurationForAppServer(ip,port);
		reloadLoadbalancerServer();
	}

	/**
	 * Asks the primary named in the import data for its time difference using the import's
	 * lb_token. time_diff carries no handshake header. It stores the primary's CryptTag for later
	 * steps. The trust store toward the primary exists only for this call and is removed in
	 * finally, whether or not the request succeeds.
	 */
	public JSONObject getSecondaryServerTimeDiff(JSONObject importData,String checksum) throws Exception {
		String scheme=importData.getString("primary_request_protocol");
		String name=importData.getString("primary_ip"); 
		int port=importData.getInt("primary_port");
		Long serverID=importData.getLong("primary_id");
		String lb_token=importData.getString("lb_token");
		JSONObject params= new JSONObject();
		params.put("handshake_token", importData.getString("token"));
		params.put("checksum", checksum);
		String cryptKey = importData.getJSONObject("customerConfig").getString("CryptTag");
		setPrimaryServerCrypTagKey(cryptKey);
		try {
			addCustomTrustStoreConfiguration(serverID, scheme, name, port);
			return notifyToOtherAppServer("time_diff", scheme, name,port, params,lb_token, true,null,serverID);
		}
		finally {
			try {
				removeCustomTrustStoreConfiguration(serverID, scheme);
			}
			catch(Exception e) {
				LOGGER.log(Level.INFO, "Error occurred during delete custom trust store for this server");
			}
		}
	}

	/**
	 * Validates importing this server as a secondary and configures it when every check passes. It
	 * asks the primary to validate the import, then checks the build number, DB password
	 * decryption, database, cache server, other servers, network path, shared directory, receiver
	 * port and subnet. A failed check returns a result with a validation array and no error. A
	 * configuration failure returns an error message, and a primary that rejects the validation
	 * throws SDPAPIException.
	 */
	public JSONObject validateImportConfiguration(JSONObject importData,String checksum) throws Exception {
		JSONObject result=new JSONObject();
		String scheme=importData.getString("primary_request_protocol");
		String name=importData.getString("primary_ip");
		int port=importData.getInt("primary_port");
		Long serverID=importData.getLong("primary_id");
		String lb_token=importData.getString("lb_token");
		String secondaryIP = importData.getString("secondaryIP");
		// The secondary ID is written to nginx/secondarytesting.txt for the duration of the
		// handshake. The finally block deletes the file on every path.
		File file =new File(System.getProperty("server.home") + File.separator + "nginx" + File.separator + "secondarytesting.txt");
		if(!file.exists()){
			file.createNewFile();
		}
		try {
			JSONObject responseObj;
			addCustomTrustStoreConfiguration(serverID, scheme, name, port);
			String appServerID=importData.getString("secondaryID");
			FileWriter writer = new FileWriter(file); 
			writer.write(appServerID);
			writer.close();
			String cryptKey = importData.getJSONObject("customerConfig").getString("CryptTag");
			setPrimaryServerCrypTagKey(cryptKey);
			JSONObject params = new JSONObject();
			params.put("handshake_token", importData.getString("token"));
			params.put("checksum", checksum);
			responseObj = notifyToOtherAppServer("validate_secondary_server_configuration",scheme,name,port,params,lb_token,true,null,serverID);
			SDResourceBundle bnd = new SDResourceBundle( ServiceDeskUtil.getInstance().getUserId());
			// An unusable reply throws 4001 when the primary reports the file as expired, and 4004
			// otherwise.
			if ( responseObj == null || !"success".equals(responseObj.getString("status")) ) {
				if(responseObj != null && responseObj.has("file_expired") && responseObj.getBoolean("file_expired")) {
					throw new SDPAPIException("lb.import.secondary.file.expired.msg", 4001);			
				}else {
					throw new SDPAPIException("lb.primary.app.server.not.reachable", 4004);			
				}
			}
			JSONArray validation = new JSONArray();
			// The build number comes from global config, defaulting to "0", and must equal
			// primary_buildnumber exactly before any other check runs.
			int currentBuildNumber=Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NEW_BUILD_NO", "BuildNumber", "0"));
			if(importData.getInt("primary_buildnumber") != currentBuildNumber) {					
				JSONObject errObj = new JSONObject();
				errObj.put("message", bnd.getString("lb.upload.build.compatibility.failed",new Object[]{ServiceDeskUtil.getInstance().getProductName(),Integer.valueOf(importData.getInt("primary_buildnumber"))}));
				result.put("error", errObj);
				return result;
			}else {
				String dbUrl = importData.getString("dbUrl");
				String user =  importData.getString("username");
				String password = null;
				// A password that cannot be decrypted with the primary's CryptTag ends validation
				// with an error before the database is contacted.
				try {
					password =  CryptoUtil.decrypt(importData.getString("password"), cryptKey);				
				} catch (Exception e) {
					JSONObject errObj = new JSONObject();
					errObj.put("message", bnd.getString("lb.import.secondary.failed.msg"));
					result.put("error", errObj);
					return result;
				}
				JSONObject respObj = dbVerification(dbUrl, user, password, lb_token);
				boolean dbConnectivityStatus =false;
				if(respObj != null && respObj.getJSONObject("db") != null){
					dbConnectivityStatus = respObj.getJSONObject("db").getBoolean("success");
				}
				String redisIp=null;
				// On success the cache server's IP is kept for the cluster config and removed from
				// the object before it joins the validation array. On failure the IP stays in the
				// object.
				boolean cacheServerConnectivityStatus = respObj.getJSONObject("redis").getBoolean("success");
				if(cacheServerConnectivityStatus) {
					redisIp = respObj.getJSONObject("redis").getString("redisIP");
					respObj.getJSONObject("redis").remove("redisIP");
				}
				validation.put(respObj.getJSONObject("db"));
				validation.put(respObj.getJSONObject("redis"));
				validation.put(respObj.getJSONObject("secondarys"));
				boolean appServerConnectivityStatus = respObj.getJSONObject("secondarys").getBoolean("success");
				String attachmentPath = importData.getString("attachmentPath");
				JSONObject networkObj = verifyNetworkPath(attachmentPath);
				boolean networkPathConnectivityStatus = networkObj.getBoolean("success");
				validation.put(networkObj);
				// The shared-directory verdict comes from the primary's own reply, not from a
				// local check.
				JSONObject sharedObj = responseObj.getJSONObject("isShared");
				boolean sharedDirConnectivityStatus = sharedObj.getBoolean("success");
				validation.put(sharedObj);
				int receiverPort = importData.getInt("secondaryReceiverPort");
				int availablePort = getAvailableReceiverPort();
				JSONObject receiverPortAvailabilityObject = new JSONObject();
				boolean receiverPortAvailabilityStatus = false;
				// A requested port of 0 fails the check. Any other value is replaced by the port
				// getAvailableReceiverPort finds free here.
				if(receiverPort != 0) {
					if(receiverPort != availablePort){
						receiverPort = availablePort;
					}
					receiverPortAvailabilityObject.put("name", "receiverPortAvailabilityStatus");
					receiverPortAvailabilityObject.put("success", true);
					receiverPortAvailabilityStatus = true;
				}
				else {
					receiverPortAvailabilityObject.put("name", "receiverPortAvailabilityStatus");
					receiverPortAvailabilityObject.put("success", false);		
				}
				validation.put(receiverPortAvailabilityObject);
				boolean subnetVerificationStatus = false;
				JSONObject subnetVerificationObject = new JSONObject();
				String primarySubnetMask = responseObj.getString("primary_subnet_address");
				String secondarySubnetMask = getSubnetMask(secondaryIP);
				if (primarySubnetMask != null && secondarySubnetMask != null && primarySubnetMask.equals(secondarySubnetMask)) {
					subnetVerificationObject.put("name", "subnetVerificationStatus");
					subnetVerificationObject.put("success", true);
					subnetVerificationStatus = true;
				} else {
					subnetVerificationObject.put("name", "subnetVerificationStatus");
					subnetVerificationObject.put("success", false);	
				}
				validation.put(subnetVerificationObject);
				result.put("validation", validation);
				// All seven checks must pass before any file is changed. Otherwise the result
				// holds only the validation array.
				if(dbConnectivityStatus && networkPathConnectivityStatus && cacheServerConnectivityStatus && appServerConnectivityStatus && sharedDirConnectivityStatus && receiverPortAvailabilityStatus  && subnetVerificationStatus) {
					try {
						// Files are backed up before the primary is told and before any rewrite,
						// so removeAppServerConfigFiles can restore them if a later step throws.
						backupFilesInLoadbalancer(false);
						String secondaryConfToken =getNewSecondayrServerToken();
						JSONObject secParams = new JSONObject();
						secParams.put("handshake_token", secondaryConfToken);
						secParams.put("secondaryid", CryptoUtil.encrypt(appServerID, cryptKey));
						secParams.put("receiver_port",availablePort);
						JSONObject responseData = notifyToOtherAppServer("configured_secondary_appserver", scheme, name, port, secParams,lb_token, true, null,serverID);
						if (responseData!=null && responseData.getString("status").equals("success") && responseData.getInt("statuscode")==200){
							updateSystemConfigPropForLB("ignore.scheduler",String.valueOf(true));
							// Without a verified cache server address, the primary's address is
							// used for throttle caching instead.
							if(redisIp == null){
								redisIp = name;
							}
							// Configuration order: keep the scheduler off, write the cluster XML,
							// record the server's UUID, ID and scheme, then flag a restart and
							// mark this server secondary.
							updateServerXMLForClusterConfig(importData.getString("cluster_ip"),importData.getString("cluster_port"),receiverPort,redisIp,importData.getString("secondaryHostName"), scheme, cryptKey);
							updateLoadbalancerConfigurationFile(appServerID,Long.valueOf(importData.getLong("serverID")).toString(), scheme);
							setRestartRequired();
							markAsSecondary();							
						}
						else {
							JSONObject errObj = new JSONObject();
							errObj.put("message",bnd.getString("lb.import.secondary.failed.msg"));
							result.put("error", errObj);
							return result;
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception : ", e);
						removeAppServerConfigFiles();
						JSONObject errObj = new JSONObject();
						errObj.put("message",bnd.getString("lb.import.secondary.failed.msg"));
						result.put("error", errObj);
					}
				}
			}
		}
		finally {
			if(file.exists()) {
				file.delete();
			}
			// For https the trust store toward the primary is removed when the result is empty, as
			// on an exception, or carries an error. A result holding only validation entries keeps
			// it.
			if ("https".equals(scheme)) {
				if(result == null || result.isEmpty() || result.has("error")) {
					try {
						removeCustomTrustStoreConfiguration(serverID, scheme);
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "Error occurred during delete custom trust store for this server");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs three checks against the primary's database and returns them under the keys db, redis
	 * and secondarys. Each starts as failed. The driver is chosen by whether the URL contains
	 * "sqlserver", with PostgreSQL otherwise. An exception stops the remaining checks, and any not
	 * reached keep their failed defaults.
	 */
	private JSONObject dbVerification(String dbUrl,String user,String pass, String lb_token) {

		JSONObject verification = new JSONObject();
		JSONObject result = new JSONObject();
		JSONObject redisObj = new JSONObject();
		JSONObject serverObj = new JSONObject();
		result.put("name", "DBConnectivity");
		result.put("success", false);
		redisObj.put("name", "CacheServerConnectivity");
		redisObj.put("success", false);
		serverObj.put("name", "appServersConnectivity");
		serverObj.put("success", false);
		Connection con = null;		
		boolean isMSSQL=dbUrl.contains("sqlserver"); 
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rs_secondarys = null;
		try {
			Class.forName(isMSSQL ? "com.microsoft.sqlserver.jdbc.SQLServerDriver" : "org.postgresql.Driver");
			con = DriverManager.getConnection(dbUrl, user, pass);
			stmt = con.createStatement();
			// Creating, altering, writing, reading, updating and dropping a scratch table proves
			// the credentials have DDL and DML rights. The ALTER syntax differs between SQL Server
			// and PostgreSQL.
			stmt.execute("DROP TABLE IF EXISTS CheckPrimarySecondaryDatabase");
			stmt.execute("CREATE TABLE CheckPrimarySecondaryDatabase (ID INTEGER NOT NULL,FIRSTNAME CHAR(100),MOBL SMALLINT)");
			stmt.execute(isMSSQL?"ALTER TABLE CheckPrimarySecondaryDatabase ALTER COLUMN MOBL BIGINT;":"ALTER TABLE CheckPrimarySecondaryDatabase ALTER COLUMN MOBL TYPE BIGINT");
			stmt.execute("INSERT INTO CheckPrimarySecondaryDatabase (ID,FIRSTNAME,MOBL) VALUES (1,'USER',12345567);");
			stmt.execute("SELECT * FROM CheckPrimarySecondaryDatabase");
			stmt.execute("UPDATE CheckPrimarySecondaryDatabase SET FIRSTNAME='user1' WHERE "
					+ "( ( CheckPrimarySecondaryDatabase.ID = 1 ) )");
			stmt.execute("DELETE FROM CheckPrimarySecondaryDatabase WHERE ID = 1;");
			stmt.execute("DROP TABLE IF EXISTS CheckPrimarySecondaryDatabase");
			result.put("success", true);
			result.put("message","Database is Accessible");
			// The cache server is verified only when the RedisCache category supplies all three of
			// password, port and IP address.
			rs= stmt.executeQuery("SELECT PARAMETER,PARAMVALUE FROM GlobalConfig WHERE category='RedisCache';");
			String redisPort = null;
			String redisPassword = null;
			String redisIp = null;
			while(rs.next()) {
				if("REDIS_PASSWORD".equals(rs.getString("PARAMETER"))) {
					redisPassword = rs.getString("PARAMVALUE") ;
				}
				else if("REDIS_PORT".equals(rs.getString("PARAMETER"))) {
					redisPort = rs.getString("PARAMVALUE") ;
				}
				else if("REDIS_IP_ADDRESS".equals(rs.getString("PARAMETER"))) {
					redisIp=rs.getString("PARAMVALUE");
				}
			} 
			if(redisPort != null && redisPassword != null && redisIp !=null) {
				redisObj = verifyRedisServer(redisIp,Integer.valueOf(redisPort),redisPassword);
			}
			else {
				redisObj.put("success",false);
				redisObj.put("redisIP", redisIp);
			}
			// Servers in any status other than DELETED or NOTCONFIGURED are probed for
			// reachability.
			rs_secondarys = stmt.executeQuery("SELECT LoadbalancerAppServerDetails.ID, LoadbalancerAppServerDetails.PROTOCOL, LoadbalancerAppServerDetails.NAME, LoadbalancerAppServerDetails.PORT FROM LoadbalancerAppServerDetails JOIN LoadbalancerStatusDefinition on LoadbalancerAppServerDetails.STATUSID = LoadbalancerStatusDefinition.ID WHERE LoadbalancerStatusDefinition.NAME != 'DELETED' AND LoadbalancerStatusDefinition.NAME != 'NOTCONFIGURED';");
			serverObj = appServersReachability(rs_secondarys,lb_token);
			stmt.close();
		} 
		catch (Exception e) {	
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		finally{
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(rs_secondarys);
			DBUtilities.closeQuietly(con);
		}
		if(!result.getBoolean("success")){
			String server=null ; 
			String port = null;
			if(isMSSQL){
				String db=dbUrl.split("sqlserver://")[1];
				server=db.split(":")[0];
				port=db.split(":")[1].split(";")[0];
			}
			else{
				String db=dbUrl.split("postgresql://")[1];
				server=db.split(":")[0];
				port=db.split(":")[1].split("/")[0];
			}
			if(server != null && port != null) {
				result.put("serverIP", server);
				result.put("port",port );
			}
		}
		verification.put("db",result );
		verification.put("redis", redisObj);
		verification.put("secondarys",serverObj);
		return verification;
	}

	/**
	 * An existing path is tested by creating a "DummyText Folder" with a small text file in it,
	 * writing to the file, and deleting both. A missing path fails and is echoed back as
	 * network_path. I/O errors reach the caller.
	 */
	private JSONObject verifyNetworkPath(String networkPath) throws Exception {		
		JSONObject result = new JSONObject();
		result.put("name", "NetworkPathConnectivity");
		boolean isVerify = false;
		if(new File(networkPath).exists()) {
			File file = new File(networkPath + File.separator +"DummyText Folder");
			file.mkdir();
			String  fileName = networkPath + File.separator +"DummyText Folder"+File.separator +"textsample.txt";
			File  newfile = new File(fileName);
			newfile.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(fileName)){  
				String content = "Sample text content";
				fos.write(content.getBytes());
			}
			newfile.delete();
			file.delete();
			isVerify = true;
		}      
		result.put("success", isVerify);
		if(!isVerify) {
			result.put("network_path", networkPath);
		}
		return result;
	}	

	/**
	 * Copies files to backuplb- prefixed names in their own folders. The primary copies
	 * nginx.conf, only if present. A secondary copies database_params.conf, customer-config.xml
	 * and the license file, and FileUtils throws if any of them is missing.
	 */
	public void backupFilesInLoadbalancer(boolean primary) throws Exception {
		String backupFile="backuplb-";
		if(primary) {
			String nginxConfPath=System.getProperty("server.home") + File.separator + "nginx" + File.separator + "conf" + File.separator;
			String nginxFileName="nginx.conf";
			File nginxFile = new File(nginxConfPath+nginxFileName);
			if(nginxFile.exists()) {
				FileUtils.copyFile(nginxFile, new File(nginxConfPath+backupFile+nginxFileName));
			}
		}
		else {
			String path=System.getProperty("server.home") + File.separator + "conf" + File.separator;
			String dbParamFile="database_params.conf";
			FileUtils.copyFile(new File(path+dbParamFile), new File(path+backupFile+dbParamFile));
			String customerConfigFile="customer-config.xml";
			FileUtils.copyFile(new File(path+customerConfigFile), new File(path+backupFile+customerConfigFile));
			String licenseFile="AdventNetLicense.xml";
			String libPath=System.getProperty("server.home") + File.separator + "lib" + File.separator;
			FileUtils.copyFile(new File(libPath+licenseFile), new File(libPath+backupFile+licenseFile));
		}
	}

	/**
	 * Merges four keys into the load-balancer properties file, creating the file if needed. A null
	 * id skips everything, and write errors are only logged.
	 */
	private void updateLoadbalancerConfigurationFile(String id,String serverID,String scheme) {
		if(id != null){
			try{
				File file =new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
				if(!file.exists()){
					file.createNewFile();
				}
				Properties properties =new Properties();
				try (FileInputStream input = new FileInputStream(file)) {
					properties.load(input);
				}
				properties.setProperty("app.server.uuid", id);
				properties.setProperty("enable.load.balancer", "true");
				properties.setProperty("server_id",serverID);
				properties.setProperty("secondary_scheme",scheme);
				try (FileOutputStream output = new FileOutputStream(file)) {
					properties.store(output, null);
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while writing nginx config properties conf file ", e);
			}
		}
	}	
	/**
	 * Connects to the cache server with the password both in the URI and in an explicit AUTH, and
	 * succeeds only on a PONG reply. redisIP is always present in the result, and the connection
	 * is closed in finally.
	 */
	private JSONObject verifyRedisServer(String ipAddress,int port,String password) throws JSONException {

		JSONObject result = new JSONObject();
		result.put("name", "CacheServerConnectivity");
		result.put("redisIP",ipAddress);
		result.put("success", false);
		Jedis jedis = null;
		try {
			URI uri = new URI("redis://:"+password+"@"+ipAddress+":"+port);
			jedis = new Jedis(uri);
			jedis.auth(password);
			String pong= jedis.ping();
			if ("PONG".equalsIgnoreCase(pong)) {
				result.put("success", true);
			}
		} 
		catch (Exception e) {	
			// the exception text may carry the connection URI with the password
			LOGGER.log(Level.SEVERE,"Exception : {0}", e.getClass().getName());
			return result;
		} 
		finally{
			if(jedis != null){
				jedis.close();
			}
		}
		return result;
	}

	/**
	 * Checks each server row with checkAppServerReachability and lists the unreachable ones as
	 * scheme, serverIP and port. The servers key is added only when at least one fails.
	 */
	private JSONObject appServersReachability(ResultSet rs,String lb_token) {
		JSONObject serverObj = new JSONObject();
		serverObj.put("name", "appServersConnectivity");
		JSONArray failedServers = new JSONArray();
		boolean isReached = true;
		JSONObject obj = null;
		try {
			while (rs.next()) {
				String serverName = rs.getString("NAME");
				String protocol = rs.getString("PROTOCOL");
				int port = rs.getInt("PORT");
				Long serverId = rs.getLong("ID");
				try {
					if (!checkAppServerReachability(protocol, serverName, port, lb_token, serverId)) {
						isReached = false;
						obj = new JSONObject();
						obj.put("scheme", protocol);
						obj.put("serverIP", serverName);
						obj.put("port", port);
						failedServers.put(obj);
					}
				} catch (Exception e) {
					obj = new JSONObject();
					obj.put("scheme", protocol);
					obj.put("serverIP", serverName);
					obj.put("port", port);
					failedServers.put(obj);
				}
			}
		} catch (Exception e) {
			isReached = false;
		}
		serverObj.put("success", isReached);
		if (!failedServers.isEmpty()) {
			serverObj.put("servers", failedServers);
		}
		return serverObj;
	}

	/**
	 * Returns a cached map from host address to Tomcat receiver ports for servers that are neither
	 * DELETED nor NOTCONFIGURED, this server included. The map is built only when the cache
	 * repository is an SDPCacheRepositoryImpl, and is null otherwise. For example, two servers on
	 * one host with receivers 4000 and 4001 map that address to [4000, 4001].
	 */
	public HashMap<InetAddress, ArrayList<Integer>> getInetAddressOfConnectedServers() {
		try {
			DataObject connectedAppServerDO = null;
			HashMap<InetAddress, ArrayList<Integer>> inetAddressMap = null;
			if (MDHSettings.getInstance().isAssetBuild()) {
				return null;
			}
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
				if (cacheRepository != null) {
					List<String> tableList = new ArrayList<String>(Arrays.asList("LoadbalancerAppServerDetails"));
					inetAddressMap = (HashMap<InetAddress, ArrayList<Integer>>) cacheRepository.getFromCommonCache(INET_ADDRESS_MAP, tableList, false);
					if(inetAddressMap == null) {
						inetAddressMap = new HashMap<InetAddress, ArrayList<Integer>>();
						Long currentServerID = getCurrentServerID();
						SelectQuery connectedAppServerSelectQuery = new SelectQueryImpl(Table.getTable("LoadbalancerAppServerDetails"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "ID"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "NAME"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PORT"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PROTOCOL"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "TOMCAT_RECEIVER_PORT"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition", "ID"));
						connectedAppServerSelectQuery.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition", "NAME"));
						connectedAppServerSelectQuery.addJoin(new Join("LoadbalancerAppServerDetails","LoadbalancerStatusDefinition", new String[] { "STATUSID" }, new String[] { "ID" },1));
						List<String> statusList = new ArrayList<String>();
						statusList.add("DELETED");
						statusList.add("NOTCONFIGURED");
						connectedAppServerSelectQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerStatusDefinition", "NAME"),statusList.toArray(), QueryConstants.NOT_IN));
						connectedAppServerDO = DataAccessUtil.getInstance().get(connectedAppServerSelectQuery);
						if (connectedAppServerDO != null && connectedAppServerDO.containsTable("LoadbalancerAppServerDetails")) { 
							for(Iterator<?> doIterator = connectedAppServerDO.getRows("LoadbalancerAppServerDetails"); doIterator.hasNext(); ){ 
								Row serverDetailRow = (Row)doIterator.next();
								Long serverID = serverDetailRow.getLong("ID");
								String serverName = serverDetailRow.getString("NAME"); 
								int port = serverDetailRow.getInt("PORT"); 
								String protocol = serverDetailRow.getString("PROTOCOL");
								int tomcatReceiverPort = serverDetailRow.getInt("TOMCAT_RECEIVER_PORT"); 
								// A non-DISCONNECTED row is included without any network call. A
								// DISCONNECTED row counts if the external cache holds "STARTING"
								// for name:receiverPort, or, as the last resort, if it answers
								// Is_Server_Accessible with a reply containing status.
								if(!"DISCONNECTED".equals(getLoadbalancerStatusName(serverDetailRow.getLong("STATUSID"))) || (isExternalCacheServerRunning() && "STARTING".equals(ExternalCacheRepositoryImpl.getInstance().getFromCache(serverName + ":" + tomcatReceiverPort))) || Optional.ofNullable(notifyToOtherAppServer("Is_Server_Accessible", protocol, serverName, port, null, null, true, currentServerID, serverID)).map(answer -> answer.has("status")).orElse(false)) {
									if(inetAddressMap.containsKey(InetAddress.getByName(serverName))){
										ArrayList<Integer> receiverPorts = inetAddressMap.get(InetAddress.getByName(serverName));
										receiverPorts.add(tomcatReceiverPort);
									}
									else{
										ArrayList<Integer> receiverPortsList = new ArrayList<Integer>();
										receiverPortsList.add(tomcatReceiverPort);
										inetAddressMap.put(InetAddress.getByName(serverName), receiverPortsList);
									}
								}
							}
						}
						// The map is cached even when empty, keyed to
						// LoadbalancerAppServerDetails, and later calls read it from the cache
						// until that entry is rebuilt.
						CacheUtil.addToCommonCache(INET_ADDRESS_MAP, inetAddressMap, tableList);
					}
				}
			}
			return inetAddressMap;
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Error while getting app server details : ",e);
		}
		return null;
	}
	
	/**
	 * Returns the first free port from 4000 to 4010, else 4100 if free, else 0. For example, with
	 * 4000 and 4001 in use it returns 4002.
	 */
	public int getAvailableReceiverPort() throws Exception {
		int receiverPort=0;
		for(int port=4000;port<=4010;port++) {
			if(PortCheckerUtil.getInstance().checkPortAvailability(port)) {
				receiverPort=port;
				break;
			}
		}
		if(receiverPort == 0) {
			int currentPort=4100;
			if(PortCheckerUtil.getInstance().checkPortAvailability(currentPort)) {
				receiverPort=currentPort;			
			}
		}
		return receiverPort;
	}

	/**
	 * In each server XML file, every Cluster whose first Channel contains an
	 * LBMessageDispatchInterceptor gets its first Receiver's port set, and its address too when
	 * serverName is non-null. The file is written right after each such change.
	 */
	public void changeReceiverPortIfOccupied(String serverName,int port) throws Exception {
		List<String> files =  new ArrayList<>();
		String serverHome = System.getProperty("server.home") + File.separator + "conf" + File.separator;
		files.add(serverHome+"server.xml");
		files.add(serverHome+"server_http.xml");
		files.add(serverHome+"server_https.xml");
		for (String fileName : files) {
			File file= new File(fileName);
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			Document document = docBuilder.parse(file);
			Element rootElement = document.getDocumentElement();
			NodeList clusterList = rootElement.getElementsByTagName("Cluster");
			for (int i=0;i<clusterList.getLength();i++) {
				Element clusterElement = (Element) clusterList.item(i);
				NodeList channelList = clusterElement.getElementsByTagName("Channel");
				Element channelElement = (Element) channelList.item(0);
				NodeList interceptorElement = channelElement.getElementsByTagName("Interceptor");
				for (int j=0;j<interceptorElement.getLength();j++) {
					if ("com.calvodex.servicedesk.loadbalancer.LBMessageDispatchInterceptor".equals(((Element)interceptorElement.item(j)).getAttribute("className"))) {
						NodeList receiverList = channelElement.getElementsByTagName("Receiver");
						Element receiverElement=(Element) receiverList.item(0);
						if(serverName!=null) {
							receiverElement.setAttribute("address",serverName);
						}
						receiverElement.setAttribute("port", String.valueOf(port));
						writeToFile(document, file);
					}
				}
			}
		}
	}

	/**
	 * Reads only server.xml and takes the Membership address and port from a Cluster carrying the
	 * LBMessageDispatchInterceptor. It stores them as tomcat_cluster_ip and tomcat_cluster_port
	 * and returns them. It returns null when no such cluster exists.
	 */
	public JSONObject getMulticastIPFromServerxml() throws Exception {
		String fileName=System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";
		File file= new File(fileName);
		String multicastIP=null;
		String multicastPort=null;
		JSONObject multicastDetails=null;
		DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
		Document document = docBuilder.parse(file);
		Element rootElement = document.getDocumentElement();
		NodeList clusterList = rootElement.getElementsByTagName("Cluster");
		for (int i=0;i<clusterList.getLength();i++) {
			Element clusterElement = (Element) clusterList.item(i);
			NodeList channelList = clusterElement.getElementsByTagName("Channel");
			Element channelElement = (Element) channelList.item(0);
			NodeList interceptorElement = channelElement.getElementsByTagName("Interceptor");
			for (int j=0;j<interceptorElement.getLength();j++) {
				if ("com.calvodex.servicedesk.loadbalancer.LBMessageDispatchInterceptor".equals(((Element)interceptorElement.item(j)).getAttribute("className"))) {
					NodeList membershipList = channelElement.getElementsByTagName("Membership");
					Element membershipElement=(Element) membershipList.item(0);
					multicastIP=membershipElement.getAttribute("address");
					multicastPort=membershipElement.getAttribute("port");
					if(multicastIP!=null && multicastPort!=null) {
						multicastDetails = new JSONObject();
						multicastDetails.put("address",multicastIP);
						multicastDetails.put("port", multicastPort);
						LoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("tomcat_cluster_ip", multicastIP);
						LoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("tomcat_cluster_port", multicastPort);
					}
				}
			}
		}
		return multicastDetails;
	}

	/**
	 * Order matters. The peer is first told to run its connect prerequisites with the cached table
	 * list, without waiting for a reply. Then it is marked CONNECTED and added to the nginx
	 * upstream, mirror and health meter. nginx is reloaded last so all edits take effect together.
	 */
	public void changeStatusToConnected(long server_id, String scheme, String server_name, String ip, int port,String appserverid) throws Exception {
		JSONObject params = new JSONObject();
		params.put("starts_at_first_time", true);
		params.put("table_details", LoadbalancerUtil.getInstance().getMickeyCachedTableList());
		notifyToOtherAppServer("prerequisite_tasks_to_connect_app_server",scheme,server_name,port,params,null,false,getCurrentServerID(),server_id);
		updateLoadbalancerServerStatus(server_id, "CONNECTED");
		addNewSecondaryInNginx(scheme,ip,port,appserverid);
		addHealthMeter(scheme,ip,port,server_id);
		reloadLoadbalancerServer();
	}

	private void addNewSecondaryInNginx(String scheme, String ipaddress,int port,String appserverid) throws IOException {
		String secondaryHint = "upstream secondary";
		String addSecondaryContent = "server " + ipaddress + ":" + port + ";";
		String mirrorrequestHint = "location @mirrorSetup";
		String mirrorblockHint = "#@mirror_blocks";
		String addMirrorContent = "mirror /secondary" + ipaddress + port + ";";
		String lb_token=getLoadbalancerToken();
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp = null;
		boolean success=false;
		synchronized (NGINX_FILE_LOCK) {
			try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
				boolean mirrorBlockFlag = false, mirrorReqflag = false,secondaryFlag = false;
				String line;
				// The mirror location is internal and proxies the original request URI to the
				// secondary. It adds lb_token and mirror_token headers plus the usual host and
				// forwarding headers, and a Lua block re-sets the request body so it is forwarded.
				String mirrorBlock = "location = /secondary"+ipaddress+port+" {\n  \t internal;\n  \t log_subrequest on;\n  \t proxy_http_version 1.1; \n  \t proxy_set_header lb_token "+ lb_token +";\n"+" \t content_by_lua_block { \n\t\t "
		                   + "local current_body = ngx.req.get_body_data() \n\t\t ngx.req.set_body_data(current_body) \n\t } \n\t proxy_set_header mirror_token "+appserverid+"; \n \t proxy_pass "+ scheme + "://" + ipaddress + ":"+port + "$request_uri; \n"+" \t proxy_set_header Host $http_host; \n  "+" \t proxy_set_header X-Real-IP $remote_addr;\n "+" \t proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for; \n }";
				while ((line = br.readLine()) != null) {
					String trimmed = line.trim();
					// While inside the upstream block, the other hints are not checked, because
					// each line takes only one branch of this chain.
					if (secondaryFlag) {
						if (trimmed.contains("}") && !line.startsWith(COMMENT_CHAR)) {
							fw.write(addSecondaryContent + System.lineSeparator());
							secondaryFlag = false;
						} else if (trimmed.startsWith(addSecondaryContent)) {
							secondaryFlag = false;
						}
					} else if (trimmed.startsWith(secondaryHint)) {
						secondaryFlag = true;
					} else if (mirrorBlockFlag) {
						// The marker line itself was written on the previous pass, so the block
						// lands immediately after it and before the current line.
						fw.write(mirrorBlock + System.lineSeparator());
						mirrorBlockFlag = false;
					} else if (mirrorReqflag && trimmed.contains("}") && !line.startsWith(COMMENT_CHAR)) {
						fw.write(addMirrorContent + System.lineSeparator());
						mirrorReqflag = false;
					}  else if (trimmed.startsWith(mirrorrequestHint)) {
						mirrorReqflag = true;
					} 
					else if (trimmed.startsWith(mirrorblockHint)) {
						mirrorBlockFlag = true;
					}
					fw.write(line + System.lineSeparator());
				}
				fw.flush();
				success=true;
			}
			catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception : ", exception);
			} finally {
				if(success){
					replaceFile(file, temp);
				}
			}
		}
	}
  
  /**
   * Sends the table list to every other CONNECTED server without waiting for replies. Errors are
   * logged with the table list and stop the remaining sends.
   */
  public void notifyAddMickeyCacheKeyToOtherAppServer (List<?> tableList) {
    try {
      DataObject dObject = getAllOtherServersDO();
      if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
        JSONObject params = new JSONObject();
        params.put("table_details", tableList);
        Long fromServerID = getCurrentServerID();
        Row rowObj = null ;
        Long toServerID = null;
        Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL));
        while(it.hasNext()) {
          rowObj = (Row)it.next();
		  toServerID = rowObj.getLong("ID");
          notifyToOtherAppServer("add_mickey_cache_key", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, false, fromServerID, toServerID);
        }
      }
    } catch(Exception e) {
      LOGGER.log(Level.INFO, "Exception occurred during syncing mickey cache key to secondary app server ::: tableList : " + tableList + ", MSG: " + e.getMessage());
    }
  }
  
  /**
   * Returns a copy of the repository's table list when the cache repository is a
   * LoadbalancerCacheRepositoryImpl, and null otherwise.
   */
  public List<String> getMickeyCachedTableList () {
	List<String> tableList=null;
	Object cacheRepositoryObj = CacheManager.getCacheRepository();
	LoadbalancerCacheRepositoryImpl cacheRepository = null;
	if (cacheRepositoryObj instanceof LoadbalancerCacheRepositoryImpl) {
		cacheRepository = (LoadbalancerCacheRepositoryImpl) cacheRepositoryObj;
		if (cacheRepository != null) {
			tableList =  new ArrayList<String>(cacheRepository.getMickeyCachedTableList());
		}
	}
	return tableList;
  }
   
  
  /**
   * Sends role changes for the current portal to every other CONNECTED server. A non-null userId
   * sends a remove for that user. Otherwise an update is sent with userList. It does nothing when
   * the sync_user_roles flag is Boolean.TRUE on this thread.
   */
  public void roleModificationSyncToServers(String module, Set<Long> userList, Long userId) {
	if (!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("sync_user_roles"))) {  
    	try {
    		DataObject dObject = getAllOtherServersDO();
    		if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
    			JSONObject params = new JSONObject();
    			params.put("MODULE_NAME", module);
    			params.put("portal_id", MDHThreadLocal.getHelpdesk());
    			if (userId != null) {
    				params.put("operation", "remove");
    				params.put("user_id", userId);
    			} else {
    				params.put("operation", "update");
    				params.put("user_list", new JSONArray(userList));
    			}
    			Long fromServerID = getCurrentServerID();
    			Row rowObj = null ;
    			Long toServerID = null;
    			Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL));
    			while(it.hasNext()) {
    				rowObj = (Row)it.next();
    				toServerID = rowObj.getLong("ID");
    				notifyToOtherAppServer("sync_user_roles", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, true, fromServerID, toServerID);
    			}
    		}
    	} catch(Exception e) {
    		LOGGER.log(Level.INFO,"Exception occurred during syncing roles cache across app server ::: module : " + module + ", MSG: " + e.getMessage());
    	}
    }
  }
  
  /**
   * Starts collecting pending cache work for a server with three empty sets. An existing entry for
   * that server is replaced, dropping anything it had gathered.
   */
  public void addServerInPendingSync(Long serverId) {
	  HashMap<String,HashSet<String>> syncData= new HashMap<>();
	  syncData.put("pending_update_lru_cache", new HashSet<>());
	  syncData.put("pending_remove_cache", new HashSet<>());
	  syncData.put("pending_remove_cache_table", new HashSet<>());
	  PENDING_SYNC_CACHES.put(serverId, syncData);
  }
  
  public void removerServerInPendingSync(Long serverId) {
	  PENDING_SYNC_CACHES.remove(serverId);
  }
  
  /**
   * Returns the live static map, not a copy, so callers see and can change later additions.
   */
  public HashMap<Long,HashMap<String,HashSet<String>>> getPendingSyncCacheList(){
	  return PENDING_SYNC_CACHES;
  }
  
  /**
   * Joins the multicast group and waits up to 3 s for any datagram. The first packet of any
   * content means another member is present, and a timeout or any other error gives false.
   */
  public boolean findReplicationMembers(String multicast_ip, int multicast_port) {
	
    boolean isMembersFound=false;
	MulticastSocket socket =null;
	try {
		socket= new MulticastSocket(multicast_port);
		InetAddress group = InetAddress.getByName(multicast_ip);
		socket.joinGroup(group);
		socket.setSoTimeout(3000);
		byte[] buffer = new byte[256];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		isMembersFound = true;
		}
	catch (SocketTimeoutException e) {
		LOGGER.log(Level.INFO,"No multicast packets received in the last.");
	}
	catch(Exception e){
		LOGGER.log(Level.INFO,"Exception at members found on same subnet : {0}",e);		
	}
	finally {
		if(socket != null) {
			socket.close();
		}
	}
	return isMembersFound;
  }

  public void otherMembersAliveForBanner(boolean value){
	  is_other_members_alive_banner = value;
  }
  
  /**
   * Compares the text form against every address of every local interface, so the caller's string
   * must match getHostAddress exactly. A null or unmatched IP gives false.
   */
  public boolean isSameMachine(String ip) {
      if (ip == null) {
          return false;
      }
      try {
          Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
          while (networkInterfaces.hasMoreElements()) {
              NetworkInterface networkInterface = networkInterfaces.nextElement();
              Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
              while (inetAddresses.hasMoreElements()) {
                  InetAddress inetAddress = inetAddresses.nextElement();
                  if (ip.equals(inetAddress.getHostAddress())) {
                      return true;
                  }
              }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return false;
  }

  /**
   * Throws SDPAPIException 4004 when the inherited isLBLicense flag is false.
   */
  public void  checkLbLicense() throws SDPAPIException{
	if(!isLBLicense){
		throw new SDPAPIException("lb.license.common.verification", 4004);
	}
  }

  private String convertPrefixLengthToMask(int prefixLength) {
    int mask = -1 << (32 - prefixLength);
    return ((mask >>> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
  }

  /**
   * Finds the local interface that owns the given address and returns the mask of that interface's
   * first IPv4 address. It returns null for a null IP, an address no local interface owns, a down
   * interface, or a loopback address that ScanUtil rejects. Lookup errors are logged and also give
   * null.
   */
  public String getSubnetMask(String ipAddress) {
    String subnetAddress = null;
    try {
        if (ipAddress == null) {
            return subnetAddress;
        }
        InetAddress serverAddress = InetAddress.getByName(ipAddress);
        if (serverAddress == null) {
            return subnetAddress;
        }
        if (serverAddress.isLoopbackAddress() && !ScanUtil.getInstance().isValidIp(serverAddress.getHostAddress())) {
            return subnetAddress;
        }
        NetworkInterface currentServerNetworkInterface = NetworkInterface.getByInetAddress(serverAddress);
        if (currentServerNetworkInterface == null || !currentServerNetworkInterface.isUp()) {
            LOGGER.log(Level.INFO, "Could not determine active interface for fetching subnet.");
            return subnetAddress;
        }
        for (InterfaceAddress interfaceAddr : currentServerNetworkInterface.getInterfaceAddresses()) {
            if (interfaceAddr.getAddress() instanceof Inet4Address) {
                short prefixLength = interfaceAddr.getNetworkPrefixLength();
                subnetAddress = convertPrefixLengthToMask(prefixLength);
                break;
            }
        }
    } catch (Exception e) {
        LOGGER.log(Level.INFO, "Error in fetching Subnet Mask");
    }
	return subnetAddress;
  }
}
