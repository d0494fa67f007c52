/*
 * Handles the handshake and synchronization requests that application servers behind the load
 * balancer send to each other, choosing the work by the "action" request parameter in GET, POST
 * and PUT. With load balancing enabled, most actions first need a one-time handshake token in the
 * request header, which validateToken checks against the external cache and consumes. A few GET
 * actions and the PUT configuration action check a token carried inside the "input_data" JSON
 * instead. With load balancing disabled, only "validate_encryption_key" is answered, and it stores
 * a token decrypted with the primary's key. Tokens issued while validating a secondary are kept in
 * secondaryToken and checked again by the PUT "configured_secondary_appserver" step.
 */
package com.calvodex.servicedesk.loadbalancer.servlet;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.loadbalancer.cache.LoadbalancerCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.service.LoadbalancerService;
import com.calvodex.servicedesk.loadbalancer.service.LoadbalancerWatchDirectory;
import com.calvodex.servicedesk.loadbalancer.tracker.PrimaryHeartBeatTracker;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadbalancerHandshakeServlet extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(LoadbalancerHandshakeServlet.class.getName());
	/**
	 * Maps a secondary server's APPSERVER_ID to the plain handshake token generated for it during
	 * "validate_secondary_server_configuration", and doPut compares the incoming token against
	 * this entry. As a servlet instance field it lives across requests. A later validation for the
	 * same secondary replaces the earlier token.
	 */
	private HashMap<String,String> secondaryToken = new HashMap<String,String>();
	/**
	 * Holds the request parameter name and an action value; doGet and doPut read the "action"
	 * parameter through a literal rather than action_key.
	 */
	private final String action_key = "action";
	private final String validate_task = "validate_task";
	private final String input_data = "input_data";
	/**
	 * Used only by the POST "prerequisite_tasks_to_connect_app_server" action, which calls
	 * watchService when the caller reports a first start.
	 */
	private final LoadbalancerService lbService = new LoadbalancerService();

	/**
	 * With load balancing enabled, every branch that is not rejected early falls through to the
	 * shared JSON writer at the end. With it disabled, only "validate_encryption_key" is served
	 * and every other action gets the 400 reply.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter("action");
		if (LoadbalancerUtil.getInstance().isEnabled()) {
			JSONObject resObj = new JSONObject();
			// Starts as "failure", and each branch overwrites it with "success" only after its
			// work completes, so a caught exception still produces a JSON reply with the default
			// HTTP status and "failure" in the body.
			resObj.put("status", "failure");
			if ("sync_file_metadata_changes".equals(action)) {
				// The token is read from the header and consumed by validateToken, so sending the
				// same request again with the same token is rejected.
				if (!validateToken(request.getHeader("handshake_token"))) {
					sendResponseForUnknownAction(response);
					return;
				}
				// File sync runs before the metadata cache sync, and its failure is only logged,
				// so the cache sync below still runs and the reply can still report success.
				try {
					LoadbalancerUtil.getInstance().invokePendingFileSyncTask(LoadbalancerUtil.getInstance().getCurrentServerID(),false);
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE, "File Sync Failed :", e);
				}
				String jsonString = request.getParameter(input_data);
				JSONObject inputData = null;
				if(jsonString!=null) {
					inputData = new JSONObject(jsonString);
				}
				// Without input_data the id is null, and invokeMemoryCacheSync processes every
				// pending mapping row for this server; with an id, only the mapping row with that
				// ID is processed.
				Long id = inputData == null ? null : inputData.getLong("id");
				invokeMemoryCacheSync(id);
				resObj.put("status", "success");
			}
			else if ("validate_secondary_server_configuration".equals(action)) {
				try {
					String  jsonString = request.getParameter(input_data);
					JSONObject input_content = new JSONObject(jsonString);
					// This token comes inside input_data, not the header. It is accepted when
					// CryptoUtil.decrypt returns a non-null value that differs from the input; a
					// null result or an unchanged string sends the 400 reply.
					String token = input_content.getString("handshake_token");
					if(token!=null)  {
						String decryptContent=null;
						try	{
							decryptContent = CryptoUtil.decrypt(token);
						}
						catch(Exception e1) {LOGGER.log(Level.SEVERE,"Exception : ",e1);}
						if(decryptContent==null || decryptContent.equals(token) )  {
							sendResponseForUnknownAction(response);
							return;
						}
						String checksum = input_content.getString("checksum");
						// Only servers where LoadbalancerUtil.isLBLicense is set do this work. The
						// checksum selects an exported configuration whose server is still
						// NOTCONFIGURED, as getSecondaryServerDO filters it.
						if(LoadbalancerUtil.isLBLicense && checksum!=null) {
							DataObject dObject = getSecondaryServerDO(checksum);
							if(dObject.containsTable("LoadbalancerAppServerDetails")){
								// Sets a cutoff eight hours back: 8 * 3600 * 1000 = 28,800,000 ms.
								// An export whose MODIFIED_TIME is at or after now minus
								// 28,800,000 ms matches; otherwise row is null and the reply
								// carries file_expired.
								Long timediff = System.currentTimeMillis() - (8 * 3600 * 1000L);
								Criteria cri = new Criteria(Column.getColumn("LoadbalancerExportConfiguration", "MODIFIED_TIME"),timediff, QueryConstants.GREATER_EQUAL);
								Row row=dObject.getRow("LoadbalancerAppServerDetails", cri);
								if(row != null){
									Long fromServer = LoadbalancerUtil.getInstance().getCurrentServerID();
									Long toServer = row.getLong("ID");
									String secondaryID = row.getString("APPSERVER_ID");
									// Generates a token from this server to the secondary. It is
									// kept in plain form in secondaryToken for the later PUT
									// check, and only the encrypted form is sent to the secondary.
									String tokenSecondary = LoadbalancerUtil.getInstance().generateHandshakeToken(fromServer, toServer);
									secondaryToken.put(secondaryID,tokenSecondary);
									String encryptedToken = CryptoUtil.encrypt(tokenSecondary);
									String httpScheme = row.getString("PROTOCOL");
									String hostname = row.getString("NAME");
									int port = row.getInt("PORT");
									JSONObject params=new JSONObject();
									params.put("handshake_token", encryptedToken);
									boolean success =  false;
									try {
										// Adds the secondary's trust store settings only for the
										// duration of this call; the finally block removes them
										// whether the call succeeds, fails or throws.
										LoadbalancerUtil.getInstance().addCustomTrustStoreConfiguration(toServer, httpScheme,hostname,port);
										JSONObject jsonContent =LoadbalancerUtil.getInstance().notifyToOtherAppServer("validate_encryption_key",  httpScheme,hostname,port, params,null, true,null,toServer);
										// Success needs both status "success" and statuscode 200
										// in the secondary's reply. Otherwise resObj keeps
										// "failure" and carries no shared-directory or subnet
										// details.
										if(jsonContent!=null && "success".equals(jsonContent.getString("status")) && 200 == jsonContent.getInt("statuscode")) {
											resObj.put("status","success");
											resObj.put("statuscode", 200);
											success=true;
											JSONObject sharedObj = new JSONObject();
											sharedObj.put("name", "isSharedDirectoryConnectivity");
											// Reports, under the name
											// isSharedDirectoryConnectivity, whether the shared
											// directory on the secondary host is accessible for
											// this secondary id.
											sharedObj.put("success", LoadbalancerUtil.getInstance().isSharedDirectoryAccessible(hostname, secondaryID));
											// Sends the subnet value derived from this host's
											// local address so the caller can compare it with its
											// own.
											resObj.put("primary_subnet_address", LoadbalancerUtil.getInstance().getSubnetMask(InetAddress.getLocalHost().getHostAddress()));
											resObj.put("isShared", sharedObj);
										}
									}
									finally {
										// A failure to remove the trust store settings is only
										// logged, so the reply already built above is still sent.
										try {
											LoadbalancerUtil.getInstance().removeCustomTrustStoreConfiguration(toServer, httpScheme);
										}
										catch(Exception e) {
											LOGGER.log(Level.SEVERE, "Error occurred during delete custom trust store");
										}
									}
								}
								else	{
									resObj.put("file_expired", true);
								}
							}
							else	{
								resObj.put("file_expired", true);
							}
						}
					}
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception : ",e);
				}
			}
			else	if ("time_diff".equals(action)){
				// Performs the same input_data token and checksum checks as
				// validate_secondary_server_configuration, without the isLBLicense condition. A
				// successful reply returns only this server's current time as primaryServerTime.
				JSONObject inputDataObj=new JSONObject(request.getParameter(input_data));
				String token = inputDataObj.getString("handshake_token");
				if(token != null){
					String decryptContent=null;
					try	{
						decryptContent = CryptoUtil.decrypt(token);
					}
					catch(Exception e) {LOGGER.log(Level.SEVERE,"Exception : ",e);}
					if(decryptContent==null || decryptContent.equals(token) )  {
						sendResponseForUnknownAction(response);
						return;
					}
					String checksum = inputDataObj.getString("checksum");
					if(checksum!=null){
						try	{
							DataObject dObject = getSecondaryServerDO(checksum);
							if(dObject.containsTable("LoadbalancerAppServerDetails")){
								Long timediff = System.currentTimeMillis() - (8 * 3600 * 1000L);
								Criteria cri = new Criteria(Column.getColumn("LoadbalancerExportConfiguration", "MODIFIED_TIME"),timediff, QueryConstants.GREATER_EQUAL);
								Row rowObj = dObject.getRow("LoadbalancerAppServerDetails", cri);
								if(rowObj != null){
									Long serverID = rowObj.getLong("ID");
									String scheme = rowObj.getString("PROTOCOL");
									String name = rowObj.getString("NAME");
									int port = rowObj.getInt("PORT");
									boolean success = false;
									try {
										// Adds trust store settings only for https. The finally
										// block removes them only when success is still false, so
										// after a successful reply they stay in place.
										if("https".equalsIgnoreCase(scheme)){
											LoadbalancerUtil.getInstance().addCustomTrustStoreConfiguration(serverID, scheme, name,port);
										}
										resObj.put("status","success");
										resObj.put("statuscode",200);	
										resObj.put("primaryServerTime",System.currentTimeMillis());	
										success = true;
									}
									finally{
										if("https".equalsIgnoreCase(scheme) && !success) {
											try{
												LoadbalancerUtil.getInstance().removeCustomTrustStoreConfiguration(serverID, scheme);
											}
											catch(Exception e) {
												LOGGER.log(Level.SEVERE, "Error occurred during delete custom trust store");
											}
										}
									}
								}
								else	{
									// A matching export older than the eight-hour cutoff is
									// reported as file_expired. An unknown checksum leaves the
									// reply as plain "failure".
									resObj.put("file_expired", true);
								}
							}
						}
						catch(Exception e)	{
							LOGGER.log(Level.SEVERE,"Exception : ",e);
						}
					}
				}
			}
			else {
				// The remaining GET actions need a valid header token, except "self_down_mode",
				// which continues even without one.
				String token = request.getHeader("handshake_token");
				boolean isValid = validateToken(token);
				if (!isValid && (!action.equals("self_down_mode")))	{
					sendResponseForUnknownAction(response);
					return;
				}
				String jsonString = request.getParameter(input_data);
				JSONObject inputData = null;
				if(jsonString!=null) {
					inputData = new JSONObject(jsonString);
				}
				// For self_down_mode with an invalid token, a request asking for
				// is_appserver_removed is rejected. Without a valid token, only the path that
				// checks the primary's DISCONNECTED status can be reached.
				if (!isValid && inputData != null && inputData.optBoolean("is_appserver_removed")) {
					sendResponseForUnknownAction(response);
					return;
				}
				if ("mcp_entity_reload".equals(action)) {
					String entity_name = inputData.optString("entity_name");
					Long helpdeskid = inputData.optLongObject("HELPDESKID", null);
					String method = inputData.optString("method");
					String portal;
					// When HELPDESKID is absent, helpdeskid is null and toString throws. That
					// exception is caught here and the portal falls back to "fw_default".
					try
					{
						portal = helpdeskid.toString();
					}
					catch(Exception th)
					{
						portal = "fw_default";
					}
					try {
			            // Sets the portal and the mcp_entity_reload thread flag before the reset.
			            // The finally block removes the flag so later work on the same thread does
			            // not see it.
			            APIContext.storeCurrentPortal(portal);
						MDHThreadLocal.setAdditionalInfo("mcp_entity_reload", Boolean.TRUE);//No I18N
						// Any other method value leaves the entity untouched. This branch never
						// sets "success", so the reply always says "failure" even after a reset.
						if(method.equals("resetSDModule")){
							SDModuleUtil.resetSDModule(entity_name);
						}
						else if(method.equals("resetSDModuleToESM")) {
							SDModuleUtil.resetSDModuleToESM(entity_name);
						}
					}
					catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Error while reseting entity " + entity_name + " in current server", e);
					}
					finally {
						MDHThreadLocal.removeAdditionalInfo("mcp_entity_reload");//No I18N
					}
				}
				else if ("invoke_one_time_schedule_on_appserver".equals(action)) {
					String taskName=inputData.getString("taskName");
					// Only these two template names are run; any other task name is ignored and
					// the reply stays "failure".
					if(taskName.equals("DiskSpaceLogFileSizeNotificationTemplate") || taskName.equals("PerformanceMonitoringTemplate")) {
						LOGGER.log(Level.INFO, "Internal Task Called :: {0}", taskName);
						try {
							// Resolves the task class by name through ResourcesUtil and forces it
							// to run once on this server's task engine.
							ResourcesUtil rUtil = ResourcesUtil.getInstance();
							Scheduler sc=rUtil.getTaskEngine();
							sc.forceExecuteTask(rUtil.getTaskClassName(taskName), 10L, null,null, new Integer(-1),null,null);
							resObj.put("status","success");
						} 
						catch(Exception e) {
							LOGGER.log(Level.WARNING, "INVOKE ONE TIME SCHEDULE ON APPSERVER FAILED : {0}", e);
						}
					}
				}
				else if (validate_task.equals(action)) {
					resObj.put("status","success");
				}
				else if ("get_primary_build_number".equals(action)) {
					try {
						String fromId = inputData.getString("secondaryid");
						DataObject dataObj = LoadbalancerUtil.getInstance().getAllAppServersDO();
						// Selects the primary's row by ISPRIMARY; nothing is reported unless its
						// status name resolves to CONNECTED.
						Criteria ci = new Criteria(Column.getColumn("LoadbalancerAppServerDetails","ISPRIMARY"), true, QueryConstants.EQUAL);
						Row primaryRow = dataObj.getRow("LoadbalancerAppServerDetails",ci);
						if("CONNECTED".equals(LoadbalancerUtil.getInstance().getLoadbalancerStatusName(primaryRow.getLong("STATUSID")))) {
							Criteria secCri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "APPSERVER_ID"),fromId, QueryConstants.EQUAL);
							Row secondaryRow = dataObj.getRow("LoadbalancerAppServerDetails", secCri);
							// Builds a network share path from two leading backslashes, the
							// secondary's NAME and two fixed folder names joined with
							// File.separator. On Windows, NAME host1 yields \\host1\ followed by
							// those folders, and networkPathStatus reports whether it exists from
							// here.
							String networkPath = "\\\\"+secondaryRow.getString("NAME") + File.separator + "CalvoDex" +File.separator +"ServiceDesk";
							resObj.put("status", "success");
							resObj.put("statuscode", 200);
							resObj.put("buildnumber", GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("NEW_BUILD_NO", "BuildNumber"));
							resObj.put("networkPathStatus", new File(networkPath).exists());
							resObj.put("is_other_members_alive_banner",LoadbalancerUtil.getInstance().isOtherMembersAliveInMulticasting());
						}
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "Getting build number details failed : {0}", e);
					}
				}
				else if ("self_down_mode".equals(action)){
					try {
						 Row row = LoadbalancerUtil.getInstance().getPrimaryServerDetails();
						 // has() is checked first, so a missing is_appserver_removed falls through
						 // to the primary status check. When it is true, this server shuts down at
						 // once.
						 if(inputData.has("is_appserver_removed") && inputData.getBoolean("is_appserver_removed")){
							 LicenseExpire.getInstance().invokeShutDown();
						 } else if(row != null && "DISCONNECTED".equals(LoadbalancerUtil.getInstance().getLoadbalancerStatusName(row.getLong("STATUSID")))){
							 LoadbalancerUtil.getInstance().update_server_status=false;
							 LicenseExpire.getInstance().invokeShutDown();
						 }
						 resObj.put("status", "success");
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "self down mode invoked failed : {0}", e);
					}
				}
				else if ("notify_to_server".equals(action)) {
					Boolean notifyToAll = inputData.getBoolean("notify_to_all");
					String reason = inputData.getString("reason");
					if(reason!=null) {
						// With notify_to_all, the reason is set as a thread flag around the call
						// and is always removed in finally. Only "SecondaryServerDown" has an
						// effect, and this path never sets "success".
						if(notifyToAll) {
							try {
								MDHThreadLocal.setAdditionalInfo(reason, Boolean.TRUE);
								Boolean value = inputData.getBoolean("value");
								if("SecondaryServerDown".equals(reason)) {
									LoadbalancerUtil.getInstance().markAsSecondaryServerDown(value);
								}
							}
							catch(Exception e) {
								LOGGER.log(Level.INFO, "notify to primary app server for activate standalone mode : {0}", e);
							}
							finally{
								MDHThreadLocal.removeAdditionalInfo(reason);
							}
						}
						else {
							try {
								// CacheServerDown acts only while the external cache is still
								// marked running. A repeated notice after the first does nothing
								// and leaves the status "failure".
								if("CacheServerDown".equals(reason) && LoadbalancerUtil.getInstance().isExternalCacheServerRunning()) {
									LoadbalancerUtil.getInstance().setExternalCacheServerRunning(false);
									LoadbalancerUtil.getInstance().disableAllSecondaryServers();
									resObj.put("status", "success");
								}
								else if("AttachmentPathDown".equals(reason) && LoadbalancerUtil.getInstance().isPrimary()) {
									LoadbalancerUtil.getInstance().changeToStandaloneIfAttachPathDown();
									resObj.put("status", "success");
								}
							}
							catch(Exception e) {
								LOGGER.log(Level.INFO, "notify to primary app server for activate standalone mode : {0}", e);
							}
						}
					}
				}
				else if ("reload_helpdesk_related_cache".equals(action)) {
					try {
						// Reloads helpdesk-related caches on this server. A failure is logged and
						// the reply stays "failure".
						MDHUtil.getInstance().reloadHelpdeskCacheForLB();
						resObj.put("status", "success");
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "Exception occurred while reloading helpdesk related cache", e);
					}
				}
				else if ("Is_Server_Accessible".equals(action)) {
					// Serves as a reachability probe: once the header token is valid, the reply
					// carries success and 200 with no other work.
					resObj.put("status","success");
					resObj.put("statuscode",200);
				}
				else if ("server_down_notify".equals(action)) {
					try {
						Long serverId = inputData.getLong("secondary_id");
						Row row = LoadbalancerUtil.getInstance().getServerDetailsByID(serverId);
						// A server whose row is already not CONNECTED is only removed from the
						// pending sync list. A CONNECTED server is marked DISCONNECTED and dropped
						// from heartbeat tracking by IP address and port, and a notification is
						// sent when isAnySecondaryServerDown returns false.
						if(row != null && (!LoadbalancerUtil.getInstance().getLoadbalancerStatusName(row.getLong("STATUSID")).equals("CONNECTED"))) {
							LoadbalancerUtil.getInstance().removerServerInPendingSync(serverId);
						}
						else {
							LoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(serverId,"DISCONNECTED");
							PrimaryHeartBeatTracker.disableSecondaryServer(row.getString("IP_ADDRESS"),row.getInt("PORT"));
							if(!LoadbalancerUtil.getInstance().isAnySecondaryServerDown()) {
								LoadbalancerUtil.getInstance().sendNotitifactionForLoadbalancer("secondary-server-down"); //No I18N
							}
						}
						resObj.put("status","success");
						resObj.put("statuscode",200);
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "Error occurred on notify for secondary down : {0}", e);
					}
				}
			}
			// Shared writer for the enabled branch. The JSON is sent as an attachment named
			// response.json, and closing the writer completes the response.
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out= response.getWriter();
			out.print(resObj);
			out.close();
		}
		else	{
			// While load balancing is off, this is the only action answered; it lets the secondary
			// accept the token the primary sent during validation.
			if(!"validate_encryption_key".equals(action))	{
				sendResponseForUnknownAction(response);
				return;
			}
			JSONObject resObj = new JSONObject();
			resObj.put("status", "failure");
			try {
				String  jsonString = request.getParameter(input_data);
				JSONObject input_content = new JSONObject(jsonString);
				String handshake_token = input_content.getString("handshake_token");
				// Decrypts with the primary's key held by this server, and leaves the reply as
				// "failure" when no key is held. A decrypted value equal to the input counts as
				// invalid, matching the primary-side checks.
				if(handshake_token != null && LoadbalancerUtil.getInstance().getPrimaryServerCrypTagKey()!=null) {
					String token = CryptoUtil.decrypt(handshake_token, LoadbalancerUtil.getInstance().getPrimaryServerCrypTagKey());  //No i18n
					if( token!=null && (!token.equals(handshake_token)) ) {
						// Stores the decrypted token for this server's later use; the reply's
						// success is what the primary checks before continuing.
						LoadbalancerUtil.getInstance().setNewSecondayrServerToken(token);
						resObj.put("status","success");
						resObj.put("statuscode",200);
					}
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Exception : ",e);
			}
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out= response.getWriter();
			out.print(resObj);
			out.close();
			return;
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter(action_key);
		// With load balancing enabled, every POST action needs a valid header token, checked and
		// consumed before input_data is parsed.
		if (LoadbalancerUtil.getInstance().isEnabled()) {
			String token = request.getHeader("handshake_token");
			boolean isValid = validateToken(token);
			if(!isValid)	{
				sendResponseForUnknownAction(response);
				return;
			}
			String jsonString = request.getParameter(input_data);
			JSONObject inputData = null;
			if(jsonString!=null) {
				inputData = new JSONObject(jsonString);
			}
			JSONObject responseObj = new JSONObject();
			responseObj.put("status","failure");
			if ("reload_metadata".equals(action)) {
				try {
					String operation = inputData.getString("operation");
					JSONArray dynamicTableList = inputData.getJSONArray("table_details");
					JSONObject obj = null;
					// Each table_details entry gives a tablename and a modulename. tableNames
					// keeps the names in order, and dynamicTableDetails maps each name to its
					// module. For example, entries T1/M and T2/M give tableNames [T1, T2].
					int size = dynamicTableList.length();
					JSONObject dynamicTableDetails = new JSONObject();
					String[] tableNames = new String[size];
					String tableName = null;					
					for(int i = 0;i<size;i++){
						obj = dynamicTableList.getJSONObject(i);
						tableName = obj.getString("tablename");
						tableNames[i]=tableName;
						dynamicTableDetails.put(tableName,obj.getString("modulename"));
					}
					if ("create".equals(operation)){
						// create loads the TableDetails rows for all names in one IN query and
						// registers each definition under its module. A name with no TableDetails
						// row is skipped without error.
						DataObject dObject = DataAccessUtil.getInstance().get("TableDetails",new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableNames, QueryConstants.IN));
						if(dObject.containsTable("TableDetails")){
							Iterator<?> it = dObject.getRows("TableDetails");
							while(it.hasNext()) {
								Row rowObj = (Row)it.next();
								DataObject dObj = SchemaBrowserUtil.getData(new Long[] {rowObj.getLong("TABLE_ID")});
								MetaDataUtil.addTableDefinition(dynamicTableDetails.getString(rowObj.getString("TABLE_NAME")), SchemaBrowserUtil.getTableDefinition(dObj,rowObj));
							}
						}
					}
					else if ("delete".equals(operation)){
						for(String name:tableNames){
							MetaDataUtil.removeTableDefinition(name);
						}
					}
					// Entities are reinitialized after create, delete or any other operation
					// value. The reply reports success if nothing threw.
					MDHUtil.getInstance().reinitializeEntities();
					responseObj.put("status","success");
					responseObj.put("statuscode", 200);
				}
				catch(Exception e) {
					LOGGER.log(Level.INFO, "Reload metadata failed : ", e);
				}
			}
			else if ("update_lru_cache".equals(action)) {
				String cacheKey = inputData.getString("cache_key");
				Object id = inputData.get("id");
				if(cacheKey!=null && id!=null) {
					String id_type = inputData.getString("id_type");
					// id may arrive as a number or a string. When id_type names Long it is
					// converted through its string form, so both 42 and "42" become Long 42;
					// otherwise it is used as read.
					if(Long.class.getName().equals(id_type)) {
						id = Long.parseLong(id.toString());
					}
					// Saves the caller's helpdesk id because the sync switches the thread to the
					// sender's portal_id, or to null when it is absent; finally restores the saved
					// id.
					Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
					try{
						Long helpdeskID = inputData.has("portal_id")?inputData.getLong("portal_id"):null;
						MDHThreadLocal.setHelpdeskId(helpdeskID);
						MDHThreadLocal.setAdditionalInfo("isLruCacheSync",Boolean.TRUE);
						String operation = inputData.getString("operation");
						boolean isCommon = inputData.getBoolean("is_common");
						if("update".equals(operation)) {
							Object value = null;
							// value_type chooses the parse; for example type Long with value "7"
							// stores Long 7. An unlisted type or a missing value leaves value
							// null, and null is still written for update.
							if(inputData.has("value")) {
								String str = inputData.getString("value");
								String type = inputData.getString("value_type");
								if(String.class.getName().equals(type)) {
									value = str;
								}
								else if(JSONObject.class.getName().equals(type)) {
									value = new JSONObject(str);
								}
								else if(Long.class.getName().equals(type)) {
									value = Long.parseLong(str);
								}
								else if(Boolean.class.getName().equals(type)) {
									value = Boolean.parseBoolean(str);
								}
								else if(JSONArray.class.getName().equals(type)) {
									value = new JSONArray(str);
								}
								else if(Integer.class.getName().equals(type)) {
									value = Integer.parseInt(str);
								}
							}
							List<String> tablesList = new ArrayList();
							if(inputData.has("table_details")) {
								JSONArray arrayList = inputData.getJSONArray("table_details");
								for(int i=0;i<arrayList.length();i++) {
									tablesList.add(arrayList.getString(i));
								}
							}
							// is_common chooses the shared cache over the per-portal one, both for
							// update here and for remove below.
							if(isCommon) {
								CacheUtil.updateToLRUCommonCache(cacheKey, id, value, tablesList);
							}
							else	{
								CacheUtil.updateToLRUCache(cacheKey, id, value, tablesList);
							}
						}
						else if("remove".equals(operation)) {
							if(isCommon) {
								CacheUtil.removeFromLRUCommonCache(cacheKey, id);
							}
							else	{
								CacheUtil.removeFromLRUCache(cacheKey, id);
							}
						}
						// Any operation other than update or remove still reports success, without
						// touching the cache.
						responseObj.put("status","success");
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE,"LRU Cache Sync Failed :", e);
					}
					finally {
						MDHThreadLocal.removeAdditionalInfo("isLruCacheSync");
						MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
					}
				}
			}
			else if ("sync_ws_message".equals(action)) {
				String techId = inputData.getString("techId");
				String message = inputData.getString("message");
				// Sends the message to the technician's websocket sessions on this server with
				// isWsMsgSync set. Exceptions are not caught in this branch; the finally block
				// only clears the flag.
				if(techId!=null && message!=null) {
					try {
						MDHThreadLocal.setAdditionalInfo("isWsMsgSync", Boolean.TRUE);
						NotificationServlet.sendMessage(techId,  message);
						responseObj.put("status","success");
					}
					finally {
						MDHThreadLocal.removeAdditionalInfo("isWsMsgSync");
					}
				}
			}
			else if ("sync_user_cache".equals(action)) {
				String cacheKey = inputData.getString("cache_key");
				String id = inputData.getString("id");
				String value = inputData.getString("value");
				Long helpdeskId = inputData.has("portal_id")?inputData.getLong("portal_id"):null;
				// value is a list in bracket form. "[12, 34]" loses its brackets and splits on ",
				// " into "12" and "34". A piece that is not a number, such as the empty string
				// left from "[]", throws; it is logged and no removal happens.
				List<String> stringList = Arrays.asList(StringUtils.replace(StringUtils.replace(value, "[",""),"]","").split(", "));	
				ArrayList<Long> userList = new ArrayList<Long>();
				try	{
					for(String str : stringList) {
						userList.add(Long.valueOf(Long.parseLong(str)));
					}	
					MDHThreadLocal.setAdditionalInfo("sync_user_cache",Boolean.TRUE);
					// The sync_user_cache flag is set only around the removal call, and finally
					// clears it even when parsing failed before it was set.
					MDHUsers.getInstance().removeFromUserCache(cacheKey, id, userList, helpdeskId);
					responseObj.put("status","success");
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING, "USER CACHE SYNC FAILED : {0}", e);
				}
				finally	{
					MDHThreadLocal.removeAdditionalInfo("sync_user_cache");
				}
			}
			else if("sync_user_roles".equals(action)) {
				String module=inputData.getString("MODULE_NAME");
				// Only RELEASE and CHANGE are handled; other modules leave the reply "failure".
				// Each module's cache entry maps a helpdesk id to the set of user ids whose roles
				// changed.
				if("RELEASE".equals(module) || "CHANGE".equals(module)) {
					Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
					try{
						MDHThreadLocal.setAdditionalInfo("sync_user_roles",Boolean.TRUE);
						Long helpdeskId = inputData.getLong("portal_id");
						// Switches the thread to the sender's portal so the map lookups below use
						// it as the key; finally restores the previous id.
						MDHThreadLocal.setHelpdeskId(helpdeskId);
						String operation = inputData.getString("operation");
						// remove drops one user from the current helpdesk's set and writes the
						// whole map back. When the map, the helpdesk entry or the user is missing,
						// nothing is written.
						if("remove".equals(operation))	{
							Long userId = inputData.getLong("user_id");
							String key = module.equals("CHANGE") ? "changeRoleModifiedUsers" :"releaseRoleModifiedUsers";
							HashMap roleModifiedUsers = (HashMap) CacheUtil.getFromCache(key,"role", null, false);
							if(roleModifiedUsers != null &&  roleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
								HashSet roleModifiedUser_portal = (HashSet)roleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
								if(roleModifiedUser_portal != null &&  roleModifiedUser_portal.contains(userId)){
									roleModifiedUser_portal.remove(userId);
									CacheUtil.addToCache(key, "role", roleModifiedUsers, null);
								}
							}
						}
						else if("update".equals(operation)) {
							// update merges user_list into the helpdesk's set, creating the map
							// and the set when absent, then writes the map back. Users already
							// present collapse because the bucket is a HashSet.
							JSONArray userArray=inputData.getJSONArray("user_list");
							Set<Long> resultSet=new HashSet<Long>();
							for(int i=0; i< userArray.length(); i++) {
								resultSet.add(userArray.getLong(i));
							}
							if(module.equals("RELEASE"))	{
								HashSet<Long> usersList = (HashSet<Long>) resultSet;
								HashMap<Long, HashSet<Long>> releaseRoleModifiedUsers = (HashMap<Long, HashSet<Long>>) CacheUtil.getFromCache("releaseRoleModifiedUsers","role", null, false);
								if(releaseRoleModifiedUsers==null)	{
									releaseRoleModifiedUsers = new HashMap<Long, HashSet<Long>>();
								}
								if(!releaseRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
									releaseRoleModifiedUsers.put(MDHThreadLocal.getHelpdesk(),new HashSet<>());
								}
								HashSet<Long> releaseRoleModifiedUsers_portal = releaseRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
								releaseRoleModifiedUsers_portal.addAll(usersList);
								CacheUtil.addToCache("releaseRoleModifiedUsers", "role", releaseRoleModifiedUsers, null);
							}
							else	{
								HashMap changeRoleModifiedUsers = (HashMap) CacheUtil.getFromCache("changeRoleModifiedUsers","role", null, false);
								if(changeRoleModifiedUsers==null)	{
									changeRoleModifiedUsers = new HashMap();
								}
								if(!changeRoleModifiedUsers.containsKey(MDHThreadLocal.getHelpdesk())) {
									changeRoleModifiedUsers.put(MDHThreadLocal.getHelpdesk(),new HashSet());
								}
								HashSet changeRoleModifiedUsers_portal = (HashSet) changeRoleModifiedUsers.get(MDHThreadLocal.getHelpdesk());
								changeRoleModifiedUsers_portal.addAll(resultSet);
								CacheUtil.addToCache("changeRoleModifiedUsers", "role", changeRoleModifiedUsers, null);
							}
						}
						responseObj.put("status","success");
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "Exception in syncing roles : ", e);
					}
					finally {
						MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
						MDHThreadLocal.removeAdditionalInfo("sync_user_roles");
					}
				}
			}
			else if("prerequisite_tasks_to_connect_app_server".equals(action)) {
				// Brings this server up to date before it connects. It runs pending file sync and
				// every pending metadata cache sync first, then either calls watchService on a
				// first start or clears the caches queued for it. The reply is success only if
				// every step returns without throwing.
				try {
					Long serverID = LoadbalancerUtil.getInstance().getCurrentServerID();
					LoadbalancerUtil.getInstance().invokePendingFileSyncTask(serverID,false);
					invokeMemoryCacheSync(null);
					// Defaults to false when input_data is missing or has no starts_at_first_time.
					Boolean startsFirstTime = (inputData != null && inputData.has("starts_at_first_time")) ? inputData.getBoolean("starts_at_first_time"): false;
					if(startsFirstTime) {
						lbService.watchService();
					}
					else {
						// Pending work is kept under "pending_cache_sync_list_" plus this server's
						// id, for example pending_cache_sync_list_5 for server 5, as a map from
						// category name to a set of keys or table names.
						HashMap<String, HashSet<String>> syncedData = (HashMap<String, HashSet<String>>)ExternalCacheRepositoryImpl.getInstance().getFromCache("pending_cache_sync_list_" + serverID); //No i18n
						if(syncedData!=null) {
							HashSet<String> allLRUKeys = syncedData.get("pending_update_lru_cache");
							if(allLRUKeys == null) {
								allLRUKeys = new HashSet<>();
							}
							// Whenever a pending map exists, the requester and technician portal
							// caches are cleared together with the pending LRU keys, even if no
							// LRU keys were queued.
							allLRUKeys.add("PORTAL_REQUESTER_CACHE");//No i18n
							allLRUKeys.add("PORTAL_TECHNICIANS_CACHE");//No i18n
							for(String cacheKey : allLRUKeys) {
								CacheManager.getCacheRepository().removeCachedData(cacheKey);
							}
							HashSet<String> mickeyCacheKeys = syncedData.get("pending_remove_cache"); //No i18n
							if(mickeyCacheKeys != null) {
								for(String cacheKey : mickeyCacheKeys) {
									CacheManager.getCacheRepository().removeCachedData(cacheKey);
								}
							}
							HashSet<String> mickeyTables = syncedData.get("pending_remove_cache_table"); //No i18n
							if(mickeyTables != null) {
								List<String> mickeyTableList = new ArrayList<>(mickeyTables);
								CacheManager.getCacheRepository().removeCachedData(mickeyTableList);
							}
						}
						// Helpdesk caches are reloaded whether or not a pending map was found.
						MDHUtil.getInstance().reloadHelpdeskCacheForLB();
						// Banner state restores the secondary-down and attachment-path flags. Both
						// keys must be present, or getBoolean throws and the whole action reports
						// failure.
						JSONObject json = (JSONObject) ExternalCacheRepositoryImpl.getInstance().getFromCache("sync_banner_info_to_server_" + serverID); //No i18n
						if(json!=null){
							LoadbalancerUtil.getInstance().markAsSecondaryServerDown( json.getBoolean("SecondaryServerDown"));
							LoadbalancerUtil.getInstance().setAttachmentPathStatus( json.getBoolean("AttachmentPathDown"));
						}
					}
					if (inputData != null) {
						// Registers the caller's cached table names with the repository after the
						// syncs above, on both first and later starts.
						addMickeyCachedTableList(inputData.getJSONArray("table_details"));
					}
					responseObj.put("status","success");
				}
				catch(Exception e) {
					e.printStackTrace();
					LOGGER.log(Level.INFO,"Prerequestic tasks to connect app server : {0}", e);
				}
			}
			else if("remove_cache".equals(action)) {
				Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
				try{
					Long helpdeskId = inputData.has("portal_id")?inputData.getLong("portal_id"):null;
					MDHThreadLocal.setHelpdeskId(helpdeskId);
					MDHThreadLocal.setAdditionalInfo("isRemoveCacheSync",Boolean.TRUE);
					// cache_key takes precedence over table_details. If neither is present,
					// nothing is removed but the reply still reports success.
					if(inputData.has("cache_key")) {
						String cacheKey = inputData.getString("cache_key");
						Boolean isCommon = inputData.has("is_common") ? inputData.getBoolean("is_common"):false;
						// For a common key, the helpdesk id is set to null before removal, so the
						// removal runs without a portal. Exceptions in this branch are not caught;
						// finally still restores the thread state.
						if(isCommon) {
							MDHThreadLocal.setHelpdeskId(null);
						}
						CacheManager.getCacheRepository().removeCachedData(cacheKey);
					}
					else if(inputData.has("table_details")) {
						JSONArray arrayList = inputData.getJSONArray("table_details");
						List<String> list = new ArrayList();
						for(int i=0;i<arrayList.length();i++) {
							list.add(arrayList.getString(i));
						}
						CacheManager.getCacheRepository().removeCachedData(list);
					}
					responseObj.put("status","success");
				}
				finally {
					MDHThreadLocal.removeAdditionalInfo("isRemoveCacheSync");
					MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				}
			}
			else if("generate_support_log".equals(action)) {
				// Writes support file contents under the server.dir system property plus a
				// separator; for example /opt/app becomes /opt/app/ on Unix.
				SupportZipUtil.createSupportFileContents(System.getProperty("server.dir")+File.separator);
				responseObj.put("status","success");
				responseObj.put("statuscode", 200);
			}
			else if("add_mickey_cache_key".equals(action)) {
				// Passes the table names to addMickeyCachedTableList. The reply reports success
				// even when the repository is not the load balancer type and the list is ignored.
				addMickeyCachedTableList(inputData.getJSONArray("table_details"));
				responseObj.put("status","success");
				responseObj.put("statuscode", 200);
			}
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out= response.getWriter();
			out.print(responseObj);
			out.close();
		}
		else {
			// Mirrors the disabled-mode GET branch, so the key validation works over either
			// method.
			if(!"validate_encryption_key".equals(action))	{
			sendResponseForUnknownAction(response);
			return;
			}
			JSONObject resObj = new JSONObject();
			resObj.put("status", "failure");
			try {
			String  jsonString = request.getParameter(input_data);
			JSONObject input_content = new JSONObject(jsonString);
			String handshake_token = input_content.getString("handshake_token");
			if(handshake_token != null	&& LoadbalancerUtil.getInstance().getPrimaryServerCrypTagKey()!=null) {
				String token = CryptoUtil.decrypt(handshake_token, LoadbalancerUtil.getInstance().getPrimaryServerCrypTagKey());	//No i18n
				if( token!=null && (!token.equals(handshake_token)) ) {
					LoadbalancerUtil.getInstance().setNewSecondayrServerToken(token);
					resObj.put("status","success");
					resObj.put("statuscode",200);
				}
			}
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Exception : ",e);
			}
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out= response.getWriter();
			out.print(resObj);
			out.close();
			return;
		}
	}

	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// With load balancing disabled, every PUT gets the 400 reply. Only
		// "configured_secondary_appserver" checks the secondaryToken map instead of the header
		// token.
		if (LoadbalancerUtil.getInstance().isEnabled()) {
			String action = request.getParameter("action");
			JSONObject responseObj = new JSONObject();
			responseObj.put("status","failure");
			String jsonString = request.getParameter(input_data);
			JSONObject inputData = null;
			if(jsonString!=null) {
				inputData = new JSONObject(jsonString);
			}
			if ("configured_secondary_appserver".equals(action)) {
				String token=inputData.getString("handshake_token");
				if (token!=null)	{
					// secondaryid arrives encrypted and is decrypted here. The plain token must
					// equal the one stored in secondaryToken for that id during an earlier
					// validate_secondary_server_configuration on this servlet instance.
					String secondaryAppServerId = inputData.getString("secondaryid");
					secondaryAppServerId=CryptoUtil.decrypt(secondaryAppServerId);
					if(secondaryAppServerId !=null && secondaryToken!=null && token.equals(secondaryToken.get(secondaryAppServerId))) {
						try {
							// License and database files are copied first. If copying throws, the
							// status update is skipped and the row keeps its earlier status.
							licenseAndDbFileSync(secondaryAppServerId);
							UpdateQuery upQuery=new UpdateQueryImpl("LoadbalancerAppServerDetails");
							// Marks the secondary CONFIGURED and, when receiver_port is sent,
							// stores it as TOMCAT_RECEIVER_PORT. The row is matched by
							// APPSERVER_ID.
							upQuery.setUpdateColumn("STATUSID", LoadbalancerUtil.getInstance().getLoadbalancerStatusID("CONFIGURED"));
							if(inputData.has("receiver_port")){
								upQuery.setUpdateColumn("TOMCAT_RECEIVER_PORT", inputData.getInt("receiver_port"));
							}
							upQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "APPSERVER_ID"),secondaryAppServerId, QueryConstants.EQUAL));
							ResourcesUtil.getInstance().update(upQuery);
							responseObj.put("status","success");
							responseObj.put("statuscode", 200);
						}
						catch(Exception e) {
							LOGGER.log(Level.INFO,"Configure new secondary app server failed : ",e);
						}
					}
				}
			}
			else {
				String token = request.getHeader("handshake_token");
				boolean isValid = validateToken(token);
				if(!isValid) {
					sendResponseForUnknownAction(response);
					return;
				}
				if ("sync_inactive_sessions".equals(action)) {
					String ssoId = inputData.getString("ssoId");
					String operation = inputData.getString("operation");
					if(ssoId!=null && operation!=null){
						try {
							MDHThreadLocal.setAdditionalInfo("isInActiveSessionsSync",Boolean.TRUE);
							// add invalidates the session for ssoId and remove removes it, both
							// with isInActiveSessionsSync set. Any other operation still reports
							// success.
							if("add".equals(operation)) {
								MDHUsers.getInstance().invalidateSession(ssoId);
							}
							else if("remove".equals(operation)) {
								MDHUsers.getInstance().removeSession(ssoId);
							}
							responseObj.put("status","success");
						}
						catch(Exception e) {
							LOGGER.log(Level.SEVERE,"Error occurred when update InActiveSessions in load balancer ", e);
						}
						finally {
							MDHThreadLocal.removeAdditionalInfo("isInActiveSessionsSync");
						}
					}
				}
				else if ("update_secondary_appserver_port".equals(action)){
					try {
						String serverName = inputData.getString("server_name");
						Integer serverPort = inputData.getInt("server_port");
						DataObject allServersObj= LoadbalancerUtil.getInstance().getAllAppServersDO();
						// Matches a non-primary server by NAME and the new server_port, so the
						// stored row must already hold the new port. Its IP address is passed as
						// both address arguments when the old port is replaced, and then the load
						// balancer reloads.
						Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails","ISPRIMARY"), false, QueryConstants.EQUAL);
						cri = cri.and(new Criteria(Column.getColumn("LoadbalancerAppServerDetails","NAME"), serverName, QueryConstants.EQUAL));
						cri = cri.and(new Criteria(Column.getColumn("LoadbalancerAppServerDetails","PORT"), serverPort, QueryConstants.EQUAL));
						allServersObj = allServersObj.getDataObject("LoadbalancerAppServerDetails",cri);
						if(allServersObj.containsTable("LoadbalancerAppServerDetails")) {
							Row row = allServersObj.getFirstRow("LoadbalancerAppServerDetails");
							String ipaddress = row.getString("IP_ADDRESS");
							Integer oldPort = inputData.getInt("old_port");
							LoadbalancerUtil.getInstance().updatePortInNginxConfigFile(oldPort, serverPort, ipaddress, ipaddress);
							LoadbalancerUtil.getInstance().reloadLoadbalancerServer();
							responseObj.put("status", "success");
							responseObj.put("statuscode", 200);
						}
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "update secondary appserver port details failed : ",e);
					}
				} 
				else if ("remove_secondary_server".equals(action)) {
					try {
						// Works only on a non-primary server: it sets UNREGISTER_DIRECTORY in the
						// common cache, unregisters the watched directory and deletes this
						// server's config files. On the primary the reply stays "failure".
						if(!LoadbalancerUtil.getInstance().isPrimary()) {
							CacheUtil.addToCommonCache("UNREGISTER_DIRECTORY", true, null);
							LoadbalancerWatchDirectory.unregisterDirectory();
							LoadbalancerUtil.getInstance().removeAppServerConfigFiles();
							responseObj.put("status", "success");
							responseObj.put("statuscode", 200);
							responseObj.put("isremoved", true);
						}
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO, "remove app server failed : ",e);
					}
				}
			}
			response.setContentType("application/json");
			response.setHeader("Content-Disposition", "attachment; filename=response.json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out= response.getWriter();
			out.print(responseObj);
			out.close();
		}
		else {
			sendResponseForUnknownAction(response);
		}
	}

	/**
	 * Sends a fixed 400 JSON body. It is used both for unknown actions and for rejected tokens, so
	 * callers cannot tell the two apart.
	 */
	private void sendResponseForUnknownAction(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		response.setContentType("application/json");
		response.setHeader("Content-Disposition", "attachment; filename=response.json");
		response.setCharacterEncoding("UTF-8");
		String jsonResponse = "{ \"statuscode\": 400, \"status\": \"Unknown action specified\" }";
		PrintWriter out = response.getWriter();
		out.print(jsonResponse);
		out.close();
	}

	/**
	 * Accepts a token only when the external cache holds a non-empty JSON object under it whose
	 * "to" value equals this server's id. optLong gives 0 when "to" is missing. Any exception
	 * counts as invalid.
	 */
	private boolean validateToken(String token) {
		try	{
			if (token == null)	{
				return false;
			}
			JSONObject cachedData = (JSONObject) ExternalCacheRepositoryImpl.getInstance().getFromCache(token); //No Internationalization
			if(cachedData == null || cachedData.isEmpty()){
				return false;
			}
			Long toServerID = cachedData.optLong("to"); //No Internationalization
			if(toServerID == null || !toServerID.equals(LoadbalancerUtil.getInstance().getCurrentServerID())){
				return false;
			}
			// Removes the entry only after every check passes, so each token works once, and a
			// token addressed to another server stays cached.
			ExternalCacheRepositoryImpl.getInstance().removeCachedData(token);//No Internationalization
		}
		catch(Exception e)	{
			LOGGER.log(Level.SEVERE,"Exception : ",e);
			return false;
		}
		return true;
	}

	/**
	 * Replays metadata changes queued for this server. It joins this server's unsynced mapping
	 * rows to their change rows, applies each change to the in-memory table definitions, and
	 * deletes the mapping row once the change is applied.
	 */
	private void invokeMemoryCacheSync(Long id) {
		try {
			Long currentServerID = LoadbalancerUtil.getInstance().getCurrentServerID();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LoadbalancerMetaDataCacheSyncMapping"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "ID"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "APPSERVER_ID"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "IS_SYNCED"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSync", "ID"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSync", "MODIFIED_TIME"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSync", "TABLE_NAME"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSync", "OPERATION"));
			sql.addSelectColumn(Column.getColumn("LoadbalancerMetaDataCacheSync", "MODULE_NAME"));
			sql.addJoin(new Join("LoadbalancerMetaDataCacheSyncMapping", "LoadbalancerMetaDataCacheSync",new String[]{"CACHE_SYNC_ID"}, new String[]{"ID"}, 2));
			// Picks only rows with IS_SYNCED false that are addressed to this server, further
			// narrowed to one mapping ID when id is given.
			Criteria cri = new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "IS_SYNCED"), false, QueryConstants.EQUAL).and(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "APPSERVER_ID"), currentServerID, QueryConstants.EQUAL);
			if(id!=null) {
				cri = cri.and(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "ID"), id, QueryConstants.EQUAL);
			}
			sql.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("LoadbalancerMetaDataCacheSync")) {
				Row rowObj = null;
				// Handles each change in its own try block, so a failing change is logged and
				// skipped and its mapping row is not deleted, leaving it for a later run.
				for(Iterator<?> it=dObject.getRows("LoadbalancerMetaDataCacheSync"); it.hasNext();) {
					try {
						rowObj = (Row)it.next();
						int operation = rowObj.getInt("OPERATION");
						String tableName= rowObj.getString("TABLE_NAME");
						// 1: table added, 3: table removed, 2: table changed (definition reloaded)
						if(1 == operation) {
							// If TableDetails has no row for the name, nothing is added, but the
							// mapping row is still deleted below.
							DataObject dObj = DataAccessUtil.getInstance().get("TableDetails",new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
							if(dObj.containsTable("TableDetails")){
								Row row = dObj.getRow("TableDetails");
								String moduleName = rowObj.getString("MODULE_NAME");
								MetaDataUtil.addTableDefinition(moduleName, SchemaBrowserUtil.getTableDefinition(SchemaBrowserUtil.getData(new Long[] {row.getLong("TABLE_ID")}), row));
							}
						}
						else if(3 == operation) {
							MetaDataUtil.removeTableDefinition(tableName);
						}
						else if(2 == operation) {
							// For a changed table, the old definition is removed first and any
							// failure to remove it is ignored, so the fresh definition is still
							// added.
							try {
								MetaDataUtil.removeTableDefinition(tableName);
							}
							catch(Exception e){}
							DataObject dObj = DataAccessUtil.getInstance().get("TableDetails",new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
							if(dObj.containsTable("TableDetails")){
								Row row = dObj.getRow("TableDetails");
								String moduleName = rowObj.getString("MODULE_NAME");
								MetaDataUtil.addTableDefinition(moduleName, SchemaBrowserUtil.getTableDefinition(SchemaBrowserUtil.getData(new Long[] {row.getLong("TABLE_ID")}), row));
							}
						}
						// Deletes the mapping by change id and this server's id, so other servers'
						// pending rows for the same change remain.
						Criteria criteria = new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "CACHE_SYNC_ID"), rowObj.getLong("ID"), QueryConstants.EQUAL).and(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "APPSERVER_ID"), currentServerID, QueryConstants.EQUAL);
						DataAccessUtil.getInstance().delete(criteria);
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE,"Memory Cache Sync Failed : ", e);
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Memory Cache Sync Failed : ", e);
		}
	}

	/**
	 * Copies license files from this server's lib folder, and database config files from its conf
	 * folder, to the same folders on the secondary's network share. Each copy is a robocopy
	 * command with up to 3 retries and a 5-second wait. Nothing is copied when no row has the
	 * given APPSERVER_ID.
	 */
	private void licenseAndDbFileSync(String secondaryAppServerId) throws Exception {
		DataObject dObject = LoadbalancerUtil.getInstance().getAllAppServersDO();
		Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails","APPSERVER_ID"), secondaryAppServerId,QueryConstants.EQUAL);
		Row row = dObject.getRow("LoadbalancerAppServerDetails", cri);
		if(row!=null){
			String serverName = row.getString("NAME");
			String fromDirectoryPath = SDDataManager.getInstance().getRootDir() + File.separator;
			// The server NAME goes through removeOSCommandInjectionChars before it is placed into
			// the command string.
			String toDirectoryPath = File.separator+File.separator+ SecurityUtil.getInstance().removeOSCommandInjectionChars(serverName) + File.separator + "CalvoDex" + File.separator + "ServiceDesk" + File.separator;//No i18n
			String licenseFiles = "AdventNetLicense.xml petinfo.dat product.dat";
			// With root C:\App and NAME host1, the command copies from "C:\App\lib" to the lib
			// folder under \\host1 and its two fixed folders, naming the three files and the retry
			// options.
			String command="robocopy "+"\""+fromDirectoryPath+ "lib" +"\" "+"\"" +  toDirectoryPath+"lib"+"\" "+licenseFiles+" /R:3 /W:5";
			LoadbalancerUtil.getInstance().invokeLoadbalancerRobocopyProcess(serverName,command);
			String dbFiles = "customer-config.xml database_params.conf";
			command="robocopy "+"\""+fromDirectoryPath+ "conf"+"\" "+"\"" +  toDirectoryPath+"conf\" "+dbFiles+" /R:3 /W:5";
			LoadbalancerUtil.getInstance().invokeLoadbalancerRobocopyProcess(serverName,command);
		}
	}

	/**
	 * Finds export configurations with the given checksum whose server's status NAME is
	 * NOTCONFIGURED. It joins each export to its app server row and that row to its status
	 * definition, and callers then filter by MODIFIED_TIME.
	 */
	private DataObject getSecondaryServerDO(String checksum) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("LoadbalancerExportConfiguration"));		//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerExportConfiguration","ID"));					//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerExportConfiguration","CHECKSUM_VALUE"));	//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerExportConfiguration","MODIFIED_TIME"));		//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerExportConfiguration","APPSERVER_ID"));		//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails","ID"));							//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails","PROTOCOL"));				//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails","NAME"));						//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails","PORT"));							//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails","STATUSID"));							//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails","APPSERVER_ID"));					//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition","ID"));								//No i18n
		query.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition","NAME"));											//No i18n
		query.addJoin(new Join("LoadbalancerExportConfiguration","LoadbalancerAppServerDetails",new String[]{"APPSERVER_ID"},new String[]{"ID"},2));	//No i18n
		query.addJoin(new Join("LoadbalancerAppServerDetails","LoadbalancerStatusDefinition",new String[]{"STATUSID"},new String[]{"ID"},1));						//No i18n
		Criteria cri = new Criteria(Column.getColumn("LoadbalancerExportConfiguration","CHECKSUM_VALUE"), checksum, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("LoadbalancerStatusDefinition","NAME"), "NOTCONFIGURED", QueryConstants.EQUAL);	//No i18n 
		query.setCriteria(cri);
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Passes the table names on only when the current cache repository is a
	 * LoadbalancerCacheRepositoryImpl; with any other repository the list is ignored.
	 */
	private void addMickeyCachedTableList(JSONArray tableDetails) {
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		LoadbalancerCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof LoadbalancerCacheRepositoryImpl){
			cacheRepository = (LoadbalancerCacheRepositoryImpl)cacheRepositoryObj;
			if(cacheRepository!=null) {
				List<String> tableList = new ArrayList();
				int size = tableDetails.length();
				for(int i=0;i<size;i++) {
					tableList.add(tableDetails.getString(i));
				}
				cacheRepository.addMickeyCachedTableList(tableList);
			}
		}
	}
}
