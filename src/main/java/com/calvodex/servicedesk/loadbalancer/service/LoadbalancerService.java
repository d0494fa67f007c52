/*
 * Starts and stops this app server's part in a load-balanced cluster, as a framework Service whose
 * start() and stop() the host calls. start() first launches the external cache server and then
 * takes one of three branches. With no load balancing it only cleans up after a deleted primary.
 * With stale configuration it reverts files and aborts by throwing. Otherwise it reconciles the
 * stored server row, then either runs the load balancer process, heartbeat timer and directory
 * watcher as primary, or validates against the primary and waits for a startup message as
 * secondary. stop() reverses this, sharing the heartBeatTimer field and the UNREGISTER_DIRECTORY
 * cache flag with the start paths.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.externalcache.ExternalCacheServerStartUp;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.loadbalancer.tracker.PrimaryHeartBeatTracker;
import com.calvodex.servicedesk.loadbalancer.tracker.SecondaryHeartBeatTracker;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LoadbalancerService implements Service {

    private static final Logger LOGGER = Logger.getLogger(LoadbalancerService.class.getName());
    /**
     * Singleton helper that every method here goes through for configuration, server rows and
     * calls to the other app servers.
     */
    private final LoadbalancerUtil lbUtil = LoadbalancerUtil.getInstance();
    /**
     * Set by whichever start path schedules a heartbeat tracker: start() on a primary, the startup
     * listener on a secondary. It stays null until then, which is why stop() checks it before
     * cancelling.
     */
    private Timer heartBeatTimer;

    /**
     * Empty because all setup happens in start().
     */
    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    /**
     * Cancels the heartbeat timer first so no tracker runs during teardown. When load balancing is
     * enabled, exceptions in that branch are only logged, so the external cache server at the end
     * is still stopped.
     */
    @Override
    public void stop() {
        LOGGER.log(Level.INFO, "LoadbalancerService Stopped...");
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
        }
        if (lbUtil.isEnabled()) {
            try {
                // This runs before anything else in stop(): the flag lets the watcher thread started
                // by watchService() tell a requested stop from an external kill. Without it,
                // stopping would trigger invokeShutDown.
                CacheUtil.addToCommonCache("UNREGISTER_DIRECTORY", true, null);
                LoadbalancerWatchDirectory.unregisterDirectory();
                // A primary in maintenance mode keeps the load balancer process alive and only
                // reloads it; otherwise it stops the process. In both cases every secondary is
                // then told to shut down.
                if (lbUtil.isPrimary()) {
                    String value = lbUtil.getLoadbalancerConfigValue("is_maintenance_mode");
                    if (!Boolean.valueOf(value)) {
                        stopNginxServer();
                    } else {
                        lbUtil.reloadLoadbalancerServer();
                    }
                    lbUtil.shutdownAllSecondaryServer();
                } else {
                    // A secondary reports its own ID to the primary through server_down_notify
                    // before it goes away.
                    Long serverId = lbUtil.getCurrentServerID();
                    JSONObject params = new JSONObject();
                    params.put("secondary_id", serverId);

                    Row primaryRow = lbUtil.getPrimaryServerDetails();

                    lbUtil.notifyToOtherAppServer("server_down_notify", primaryRow.getString("PROTOCOL"), primaryRow.getString("NAME"), primaryRow.getInt("PORT"), params, null, true, serverId, primaryRow.getLong("ID"));

                    // Only when lbUtil's update_server_status flag is false does this server
                    // rewrite the first ServerStatus row itself, naming the primary.
                    // watchServiceOnSecondary makes the same change after startup.
                    if (!lbUtil.update_server_status) {
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServerStatus"));
                        sql.addSelectColumn(Column.getColumn("ServerStatus", "SERVERID"));
                        sql.addSelectColumn(Column.getColumn("ServerStatus", "SERVERNAME"));
                        sql.addSelectColumn(Column.getColumn("ServerStatus", "STATUS"));
                        DataObject dObj = DataAccessUtil.getInstance().get(sql);
                        if (dObj.containsTable("ServerStatus")) {
                            Row rowObj = dObj.getFirstRow("ServerStatus");
                            rowObj.set("SERVERNAME", primaryRow.getString("NAME"));
                            rowObj.set("STATUS", 2);
                            dObj.updateRow(rowObj);
                            DataAccessUtil.getInstance().update(dObj);
                        }

                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "service stopped failed : ", e);
            }
        } else if (lbUtil.isRestartRequired() && lbUtil.isPrimary()) {
            stopNginxServer();
        }
        // Runs on every path, matching the unconditional startRedisServer at the top of start().
        ExternalCacheServerStartUp.stopRedisServer();
    }

    @Override
    public void destroy() throws Exception {
    }

    /**
     * The external cache must be running before the branches below, because the enabled path
     * writes and removes name:port keys in it. Startup is aborted by throwing, with the same
     * message also printed to the console. Branches: enabled in the database, enabled only in the
     * configuration files, or neither.
     */
    @Override
    public void start() throws Exception {
        LOGGER.log(Level.INFO, "LoadbalancerService Started...");
        ExternalCacheServerStartUp.startRedisServer();

        if (lbUtil.isEnabled()) {
            SecurityFilterProperties.disableRedisInstrumentation();
            Row currentServer = lbUtil.getCurrentServerDetails();
            String serverName = null;
            int receiverPort = 0;
            Long appServerID = 0l;
            // Aborts when the database has no row for this server, or when its row is a secondary
            // marked DELETED. Here the is.primary property decides the cleanup: a primary deletes
            // its load balancer setup and stops the process. A secondary removes its config files
            // and its row, if one exists. The 3-second sleep runs before the message and the
            // throw.
            if (currentServer == null || (!currentServer.getBoolean("ISPRIMARY") && "DELETED".equals(lbUtil.getLoadbalancerStatusName(currentServer.getLong("STATUSID"))))) {
                String isPrimary = lbUtil.getLoadbalancerPropertyValue("is.primary");
                if (isPrimary != null && isPrimary.equals("true")) {
                    lbUtil.deleteLoadbalancer(false);
                    stopNginxServer();
                } else {
                    lbUtil.removeAppServerConfigFiles();
                    if (currentServer != null) {
                        ResourcesUtil.getInstance().delete(currentServer);
                    }
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
                ConsoleOut.println("Load balancer configuration is removed. Restart server to run on standalone mode.");
                throw new Exception("WARNING: Load balancer configuration is removed. Restart server to run on standalone mode.");   
            }

            // From here on currentServer is never null, because the null case always throws above.
            boolean isPrimary = false;
            if (currentServer != null) {
                receiverPort = currentServer.getInt("TOMCAT_RECEIVER_PORT");
                isPrimary = currentServer.getBoolean("ISPRIMARY");
                appServerID = currentServer.getLong("ID");
                // With HA enabled, a primary uses the serving node IP as its name. It rewrites the
                // throttle cache settings, its stored row and nginx.conf to that IP before the
                // port and IP checks below read them.
                if (isPrimary && HAUtil.isHAEnabled() ) {
                    serverName = AELoadbalancerUtil.getInstance().getServingNodeIPIfHAEnabled();
                    updatePrimaryHostNameForLB(serverName);
                } else {

                    serverName = currentServer.getString("NAME");
                }
                // If the stored receiver port is taken, lbUtil supplies another one. If that value
                // is 0, changeReceiverIPAndPort marks the server DISCONNECTED and throws.
                if (!PortCheckerUtil.getInstance().checkPortAvailability(receiverPort)) {
                    receiverPort = lbUtil.getAvailableReceiverPort();
                    changeReceiverIPAndPort(null, receiverPort, appServerID);
                }
                // Publishes the key name:port with value STARTING, for example host1:4001. This
                // happens only when both parts are known and the cache server is up. The primary's
                // DISCONNECTED path removes the same key later.
                if (serverName != null && receiverPort != 0 && lbUtil.isExternalCacheServerRunning()) {
                    ExternalCacheRepositoryImpl.getInstance().addToCache(serverName + ":" + receiverPort, "STARTING");
                }
                CacheManager.getCacheRepository().removeCachedData("Inet_Address_Map");
            }
            // currentServer is non-null here; primaryRow is the row the secondary branch talks to
            // for trust store, port and build checks.
            String status = lbUtil.getLoadbalancerStatusName(currentServer.getLong("STATUSID"));
            Row primaryRow = lbUtil.getPrimaryServerDetails();
            // A secondary in CONFIGURED state whose primary uses https adds the primary to a
            // custom trust store before the notify calls below reach it.
            if (!isPrimary && status.equals("CONFIGURED") && primaryRow.getString("PROTOCOL").equals("https")) {
                lbUtil.addCustomTrustStoreConfiguration(primaryRow.getLong("ID"), primaryRow.getString("PROTOCOL"), primaryRow.getString("NAME"), primaryRow.getInt("PORT"));
            }
            // Compares the stored PORT with the port from the current SSL details. A primary also
            // compares its stored IP_ADDRESS with the HA VIRTUAL_IP when HAMODE is Enabled, or
            // with the local host address otherwise. Example: stored 8080 and SSL port 8443 means
            // PORT is updated to 8443.
            int oldPort = currentServer.getInt("PORT");
            int serverPort = lbUtil.getSSLDetails().getInt("port");
            boolean updateIP = false;
            String newIp = null;
            String oldIp = null;

            if (isPrimary) {
                oldIp = currentServer.getString("IP_ADDRESS");
                if ("Enabled".equals(SDPHAUtil.getInstance().getHAConfigValue("HAMODE"))) {
                    newIp = SDPHAUtil.getInstance().getHAConfigValue("VIRTUAL_IP");
                } else {
                    newIp = InetAddress.getLocalHost().getHostAddress();
                }
                updateIP = !oldIp.equals(newIp);
            }

            // On any difference the row is updated; IP_ADDRESS changes only when an IP change was
            // found. A primary then rewrites nginx.conf directly. A secondary asks the primary to
            // update its entry, and aborts if the reply is missing or its status is not success.
            if (oldPort != serverPort || updateIP) {
                UpdateQuery upQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
                upQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), currentServer.getLong("ID"), QueryConstants.EQUAL));
                upQuery.setUpdateColumn("PORT", serverPort);
                if (updateIP && newIp != null) {
                    upQuery.setUpdateColumn("IP_ADDRESS", newIp);
                }
                ResourcesUtil.getInstance().update(upQuery);
                // serverName becomes the stored NAME again here, replacing any HA serving IP
                // chosen above. It is later part of the name:receiverPort key removed on the
                // DISCONNECTED path.
                serverName = currentServer.getString("NAME");
                if (isPrimary) {
                    lbUtil.updatePortInNginxConfigFile(oldPort, serverPort, oldIp, newIp);
                } else {
                    JSONObject params = new JSONObject();
                    params.put("server_name", currentServer.getString("NAME"));
                    params.put("server_port", serverPort);
                    params.put("old_port", oldPort);

                    JSONObject responseData = lbUtil.notifyToOtherAppServer("update_secondary_appserver_port", primaryRow.getString("PROTOCOL"), primaryRow.getString("NAME"), primaryRow.getInt("PORT"), params, null, true, currentServer.getLong("ID"), primaryRow.getLong("ID"));

                    if (responseData == null || !"success".equals(responseData.getString("status"))) {
                        ConsoleOut.println("Secondary app server port changed - handshake failed in load balancer.");
                        throw new Exception("ERROR: Secondary app server port changed - handshake failed in load balancer.");                        
                    }
                }
                // Reloaded so that the ID and values read below reflect the update just written.
                currentServer = lbUtil.getCurrentServerDetails();
            }
            // Makes the scheduler setting match the role before the role-specific work starts:
            // enabled on a primary, ignored on a secondary.
            ignoreScheduler(isPrimary);

            long id = currentServer.getLong("ID");
            // Runs for both roles, keyed by this server's ID.
            lbUtil.invokePendingFileSyncTask(id, true);
            if (isPrimary) {
                // Primary path: the process is started first. The status read earlier then decides
                // the file work. CONFIGURED, SYNC_INPROGRESS and SYNC_FAILED move files to the
                // network path. DISCONNECTED goes back to CONNECTED and its STARTING cache key is
                // removed.
                startNginxServer();
                if ("CONFIGURED".equals(status) || "SYNC_INPROGRESS".equals(status) || "SYNC_FAILED".equals(status)) {
                    lbUtil.moveFilesToNetworkPath(id, status);
                } else if (status.equals("DISCONNECTED")) {
                    lbUtil.updateLoadbalancerServerStatus(Long.valueOf(id), "CONNECTED");
                    ExternalCacheRepositoryImpl.getInstance().removeCachedData(serverName + ":" + receiverPort);
                }
                // Every secondary is disabled. Both metadata cache sync tables are then cleared,
                // using a criteria of ID not equal to null.
                lbUtil.disableAllSecondaryServers();
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "ID"), null, QueryConstants.NOT_EQUAL));
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSync", "ID"), null, QueryConstants.NOT_EQUAL));
                // Runs PrimaryHeartBeatTracker at once and then every primary_tracker_loop_time_ms
                // milliseconds. The Timer is kept in heartBeatTimer so stop() can cancel it.
                Long trackerLoopTime = Long.valueOf(lbUtil.getLoadbalancerConfigValue("primary_tracker_loop_time_ms"));
                final Timer timer = heartBeatTimer = new Timer();
                PrimaryHeartBeatTracker hb = new PrimaryHeartBeatTracker();
                timer.schedule(hb, 0, trackerLoopTime);
                watchService();
                // When the network path is down at startup, the attachment path status is set, the
                // path is watched and a network-path-down notification is sent.
                if (!lbUtil.isNetworkPathUp()) {
                    lbUtil.setAttachmentPathStatus(true);
                    LoadbalancerWatchDirectory.watchNetworkPath();
                    lbUtil.sendNotitifactionForLoadbalancer("network-path-down");
                }

                // The multicast address and port come from server.xml, falling back to the stored
                // cluster details. When findReplicationMembers returns true, a notification is
                // sent and the banner flag is raised.
                JSONObject obj = lbUtil.getMulticastIPFromServerxml();
                if (obj == null) {
                    obj = lbUtil.getClusterDetails();
                }
                String startIP = obj.getString("address");
                int port = obj.getInt("port");

                if (lbUtil.findReplicationMembers(startIP, port)) {
                    lbUtil.sendNotitifactionForLoadbalancer("multicastip-not-available");
                    lbUtil.otherMembersAliveForBanner(true);

                }
            } else {
                // Secondary path. preCheckValidation may start a shutdown but does not throw, so
                // checkBuildNumber still runs. checkBuildNumber throws if the primary cannot be
                // reached.
                preCheckValidation(currentServer);
                JSONObject verifiObj = checkBuildNumber(currentServer.getLong("ID"), currentServer.getString("APPSERVER_ID"));
                // checkBuildNumber seeds both keys with false, so a check counts as failed
                // whenever its comparison could not be made.
                if (!verifiObj.has("buildnumber") || !verifiObj.getBoolean("buildnumber")) {
					ConsoleOut.println("Build number are mismatch in primary and secondary machine.");
					throw new Exception("ERROR: Build number are mismatch in primary and secondary machine.");
                }
                if (!verifiObj.getBoolean("networkPathStatus")) {
					ConsoleOut.println("The shared directory is not accessible from the other application server.");
					throw new Exception("The shared directory is not accessible from the other application server.");

                }
                // Clears only this secondary's sync mapping rows, keyed by its own ID. The primary
                // clears the whole table on its own start.
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerMetaDataCacheSyncMapping", "APPSERVER_ID"), id, QueryConstants.EQUAL));
                // The watcher and heartbeat are not started here. They wait for the Server Started
                // message.
                watchServiceOnSecondary(status);
            }
        } else if (lbUtil.isEnabledFromFile()) {
            String isPrimary = lbUtil.getLoadbalancerPropertyValue("is.primary");
            if (isPrimary == null) {
                lbUtil.removeAppServerConfigFiles();
            } else {
                lbUtil.deleteLoadbalancer(false);
                stopNginxServer();
            }
            ConsoleOut.println("Load balancer configuration is not found in database and the configuration files are reverted. Restart this server to run on standalone mode.");
            throw new Exception("ERROR: Load balancer configuration is not found in database and the configuration files are reverted. Restart this server to run on standalone mode.");  
        } else {
            // Standalone start: if a primary row still exists with status DELETED, its files are
            // moved back to the local path.
            Row rowObj = lbUtil.getPrimaryServerDetails();
            if (rowObj != null && "DELETED".equals(lbUtil.getPrimaryServerStatus())) {
                lbUtil.moveFilesToLocalPath(rowObj.getLong("ID"), "DELETED");
            }
        }
    }

    /**
     * Subscribes a listener to startupNotification, so the secondary's watcher and heartbeat begin
     * only after the whole server reports Server Started. The status parameter is the value read
     * in start(), captured by the listener. Exceptions inside the listener are logged and go no
     * further.
     */
    private void watchServiceOnSecondary(final String status) throws Exception {

        final MessageListener listener = new MessageListener() {
            @Override
            public void onMessage(Object object) {
                try {
                    Properties props = (Properties) object;
                    if ("startupNotification".equals(props.getProperty("TopicName")) && "Server Started".equals(props.getProperty("message"))) {

                        // Only a secondary in DISCONNECTED or CONNECTED state starts the directory
                        // watcher.
                        if (status.equals("DISCONNECTED") || status.equals("CONNECTED")) {
                            watchService();
                        }
                        // The tracker key is server_ followed by this server's ID, e.g. server_3.
                        // The alive time in seconds and the loop period in milliseconds both come
                        // from the load balancer config.
                        String appserver_name = "server_" + lbUtil.getCurrentServerID();
                        int alive_time = Integer.valueOf(lbUtil.getLoadbalancerConfigValue("heartbeat_alive_time_in_second"));
                        Long trackerLoopTime = Long.valueOf(lbUtil.getLoadbalancerConfigValue("secondary_tracker_loop_time_ms"));
                        Timer timer = heartBeatTimer = new Timer();
                        SecondaryHeartBeatTracker hrtBeat = new SecondaryHeartBeatTracker();
                        hrtBeat.setHeartBeatAliveTime(alive_time);
                        hrtBeat.setKeyForTracker(appserver_name);
                        timer.schedule(hrtBeat, 0, trackerLoopTime);

                        // Same ServerStatus rewrite that stop() performs, here without the
                        // update_server_status check.
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServerStatus"));
                        sql.addSelectColumn(Column.getColumn("ServerStatus", "SERVERID"));
                        sql.addSelectColumn(Column.getColumn("ServerStatus", "SERVERNAME"));
                        sql.addSelectColumn(Column.getColumn("ServerStatus", "STATUS"));
                        DataObject dObj = DataAccessUtil.getInstance().get(sql);
                        if (dObj.containsTable("ServerStatus")) {
                            Row rowObj = dObj.getFirstRow("ServerStatus");
                            rowObj.set("SERVERNAME", lbUtil.getPrimaryServerName());
                            rowObj.set("STATUS", 2);
                            dObj.updateRow(rowObj);
                            DataAccessUtil.getInstance().update(dObj);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Watch Service Ended :: Exception : ", e);
                }
            }

        };

        Messenger.subscribe("startupNotification", listener, true, null);
    }

    /**
     * Runs the blocking directory watch on its own thread. When startWatchService returns or
     * throws IOException, the thread reads UNREGISTER_DIRECTORY. If that lookup returns null, it
     * prints a message and calls invokeShutDown. Any other exception type ends the thread without
     * this check.
     */
    public void watchService() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadbalancerWatchDirectory.getInstance().startWatchService();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Exception : ", e);
                }
                LOGGER.log(Level.SEVERE, "WATCH DIRECTORY STOPPED");
                Boolean unregister = (Boolean) CacheUtil.getFromCommonCache("UNREGISTER_DIRECTORY", null, false);
                if (unregister == null) {
                    ConsoleOut.println("Watch directory is killed by some other process. The app server is going down because the Load balancer is not working.");
                    LicenseExpire.getInstance().invokeShutDown();
                }
            }
        }).start();
    }

    /**
     * Asks the ISPRIMARY row's server, through get_primary_build_number, for its build number and
     * shared-path status, then compares that build number with this server's stored BUILDNUMBER.
     * Both flags start false, so finding no app server rows returns both false. Example: primary
     * 14100 and local 14000 gives buildnumber false. A null or non-success reply throws. The reply
     * also sets the banner flag.
     */
    private JSONObject checkBuildNumber(long fromServerID, String appserver_ID) throws Exception {
        String networkPathStatus = "networkPathStatus";
        String buildnumber = "buildnumber";
        JSONObject jsonResult = new JSONObject();
        jsonResult.put(buildnumber, false);
        jsonResult.put(networkPathStatus, false);
        DataObject dObject = lbUtil.getAllAppServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            Row rowObj = dObject.getRow("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), true, QueryConstants.EQUAL));
            JSONObject params = new JSONObject();
            params.put("secondaryid", appserver_ID);
            JSONObject responseObj = lbUtil.notifyToOtherAppServer("get_primary_build_number", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, true, fromServerID, rowObj.getLong("ID"));

            if (responseObj == null || !responseObj.getString("status").equals("success")) {
                ConsoleOut.println("Unable to reach the primary app server or external cache server from this app server.");
                throw new Exception("ERROR: Unable to reach the primary app server or external cache server from this application server.");
            }
            lbUtil.otherMembersAliveForBanner(responseObj.getBoolean("is_other_members_alive_banner"));
            jsonResult.put(networkPathStatus, responseObj.getBoolean(networkPathStatus));
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoadbalancerAppServerDetails"));
            query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "ID"));
            query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "BUILDNUMBER"));
            query.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), fromServerID, QueryConstants.EQUAL));
            dObject = DataAccessUtil.getInstance().get(query);

            if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                Row rObject = dObject.getFirstRow("LoadbalancerAppServerDetails");
                jsonResult.put(buildnumber, responseObj.getInt(buildnumber) == rObject.getInt("BUILDNUMBER"));
            }
        }
        return jsonResult;
    }

    /**
     * First reconciles the stored props. attachment_size is the file attachment size plus
     * post_size, e.g. 20 + 5 = 25. If that value, client_buffer_size or the port differs from the
     * props, the props are saved and nginx.conf is rewritten. Errors in this step are only logged.
     */
    private boolean startNginxServer() throws Exception {
        try {
            HashMap<String, Long> sizeMap = lbUtil.getMaxPostSize();
            Long attachSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize()) + sizeMap.get("post_size");
            Long bufferSize = sizeMap.get("buffer_size");
            Properties prop = lbUtil.getLoadbalancerConfigProps();
            String lbOldPort = prop.getProperty("loadbalancer_port");
            String newPort = lbUtil.getLoadbalancerConfigValue("loadbalancer_port");
            if (!newPort.equals(lbOldPort) || attachSize != Long.parseLong(prop.getProperty("attachment_size")) || bufferSize != Long.parseLong(prop.getProperty("client_buffer_size"))) {
                prop.setProperty("attachment_size", attachSize.toString());
                prop.setProperty("client_buffer_size", bufferSize.toString());
                prop.setProperty("loadbalancer_port", newPort);
                lbUtil.updateLoadbalancerProps(prop);
                bufferSizeUpdateInNginx(sizeMap, lbOldPort, newPort);
            }

        } catch (Exception e1) {
            LOGGER.log(Level.INFO, "Exception ", e1);
        }
        // When an external load balancer is running, no local process is started and false is
        // returned.
        if (lbUtil.isExternalLoadbalancerRunning()) {
            return false;
        }
        BufferedReader bufferedReader = null;
        try {
            // Stops any running instance, then launches sdp_nginx.exe from server.home/nginx
            // through cmd /c start. waitFor therefore waits for cmd, not for the launched process.
            stopNginxServer();
            String directory = System.getProperty("server.home") + File.separator + "nginx";
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start sdp_nginx.exe");
            pb.directory(new File(directory));
            Process process = pb.start();
            process.waitFor();
            InputStream error = process.getErrorStream();
            InputStreamReader errorInput = new InputStreamReader(error);
            bufferedReader = new BufferedReader(errorInput);
            String err = "";
            String errorOutput = "";
            while ((err = bufferedReader.readLine()) != null) {
                errorOutput += err;
            }
            // Empty stderr counts as a launch. A port probe confirms it, with one more launch and
            // probe on failure; if that also fails, it throws. Non-empty stderr is only logged,
            // and the method returns false.
            if (errorOutput.isEmpty()) {
                if (isLoadbalancerRunning()) {
                    lbUtil.updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.TRUE));
                    return true;
                }
                process = pb.start();
                process.waitFor();
                if (isLoadbalancerRunning()) {
                    lbUtil.updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.TRUE));
                    return true;
                }
                LOGGER.log(Level.INFO, "Error while starting Nginx Server");
                ConsoleOut.println("The load balancer server port is already in use by another process, or some load balancer processes are still running. Terminate the process and restart the server.");
                throw new Exception("The load balancer server port is already in use by another process, or some load balancer processes are still running. Terminate the process and restart the server.");
            }
            LOGGER.log(Level.INFO, "Error while starting Nginx Server : {0} Exit value: {1}", new Object[]{errorOutput, process.exitValue()});
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception : ", e);
            }
        }
        return false;
    }

    /**
     * Copies nginx.conf line by line into a temp file in the same directory, under
     * NGINX_FILE_LOCK. The temp file replaces the original only if the whole copy succeeded.
     * Trimmed lines are matched by prefix. Example: post_size 5 and buffer_size 8 give
     * client_max_body_size 5M; and client_header_buffer_size 8K;, indented with two tabs. A listen
     * line for the old port gets the new port.
     */
    private void bufferSizeUpdateInNginx(HashMap<String, Long> sizeMap, String lbOldPort, String newPort) {
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        String postSize = "client_max_body_size ";
        String bufferSize = "client_header_buffer_size ";
        String listen = "listen " + lbOldPort;
        boolean success = false;
        synchronized (LoadbalancerUtil.NGINX_FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter((temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile())));) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.trim().startsWith(postSize)) {
                        line = "\t\t" + postSize + String.valueOf(sizeMap.get("post_size")) + "M;";
                    } else if (line.trim().startsWith(bufferSize)) {
                        line = "\t\t" + bufferSize + String.valueOf(sizeMap.get("buffer_size")) + "K;";
                    } else if (line.trim().startsWith(listen)) {
                        line = line.replace(listen, "listen " + newPort);
                    }
                    fw.write(line + System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Buffer size updated in nginx.conf failed : ", e);
            } finally {
                if (success) {
                    LoadbalancerUtil.getInstance().replaceFile(file, temp);
                }
            }
        }
    }

    /**
     * Checks by opening a TCP connection to loadbalancer_host:loadbalancer_port. Any IOException
     * means not running. A non-numeric port throws NumberFormatException, which reaches the
     * caller.
     */
    private boolean isLoadbalancerRunning() throws Exception {
        String ipAddrString = lbUtil.getLoadbalancerConfigValue("loadbalancer_host");
        int port = Integer.valueOf(lbUtil.getLoadbalancerConfigValue("loadbalancer_port"));
        try {
            Socket ignored = new Socket(ipAddrString, port);
            ignored.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * is_server_started becomes false only when the stop operation reports success. A failure to
     * write it is logged. The result of the stop is returned.
     */
    private boolean stopNginxServer() {
        boolean isStop = lbUtil.invokeLoadbalancerServerOperation("stop");
        if (isStop) {
            try {
                lbUtil.updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.FALSE));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception : ", e);
            }
        }
        return isStop;
    }

    /**
     * Makes ignore.scheduler false on a primary and true on a secondary, in system_properties.conf
     * and as a JVM system property. It rewrites only when the property is unset or holds the other
     * role's value; e.g. a secondary with false gets true. Any other value is left alone. If the
     * file cannot be read or written, the JVM property is still set.
     */
    private void ignoreScheduler(boolean isPrimary) {
        String key = "ignore.scheduler";
        String ignoreScheduler = "false";
        String property = System.getProperty(key);
        if (property == null || (isPrimary && "true".equals(property)) || (!isPrimary && "false".equals(property))) {
            String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf";
            Properties prop = new Properties();
            if (!isPrimary) {
                ignoreScheduler = "true";
            }

            File file = new File(filePath);

            try (FileInputStream fis = new FileInputStream(file)) {
                prop.load(fis);
                prop.setProperty(key, ignoreScheduler);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    prop.store(output, null);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while writing system_properties conf file ", e);
            }
            System.setProperty(key, ignoreScheduler);
        }
    }

    /**
     * Compares the row's PORT and PROTOCOL with the current SSL details. On a mismatch it prints
     * an error and calls invokeShutDown, but it does not throw, so start() continues.
     */
    private void preCheckValidation(Row row) {
        JSONObject obj = lbUtil.getSSLDetails();
        int port = obj.getInt("port");
        String scheme = obj.getString("scheme");
        if (port != row.getInt("PORT") || !row.getString("PROTOCOL").equals(scheme)) {
            ConsoleOut.println("ERROR: Loadbalancer appserver configuration values are mismatched in database.");
            LicenseExpire.getInstance().invokeShutDown();
        }
    }


    /**
     * Order: throttle cache settings, then the primary row and nginx.conf, then loadbalancer_host.
     * loadbalancer_host is set from the HA VIRTUAL_IP config value, not from the argument.
     */
    private void updatePrimaryHostNameForLB(String virtualIP) throws Exception {
        AELoadbalancerUtil.getInstance().updateThrottleCacheConfiguration(virtualIP);
        updatePrimaryServerDetails(virtualIP);
        LoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("loadbalancer_host", SDPHAUtil.getInstance().getHAConfigValue("VIRTUAL_IP"));
    }
    
    /**
     * Loads the ISPRIMARY row, sets IP_ADDRESS to the given address and NAME to the local host
     * name, and keeps PORT. It then rewrites nginx.conf to match. Nothing happens when no primary
     * row exists.
     */
    private void updatePrimaryServerDetails(String ipaddress) throws Exception {

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LoadbalancerAppServerDetails"));
        sqImpl.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "NAME"));
        sqImpl.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PORT"));
        sqImpl.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PROTOCOL"));
        sqImpl.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "IP_ADDRESS"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), true, QueryConstants.EQUAL));

        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        if (dobj.containsTable("LoadbalancerAppServerDetails")) {
            Row primaryRow = dobj.getFirstRow("LoadbalancerAppServerDetails");
            String oldIP = primaryRow.getString("IP_ADDRESS");
            int port = primaryRow.getInt("PORT");
            String protocol = primaryRow.getString("PROTOCOL");

            String newhost = InetAddress.getLocalHost().getHostName();

            primaryRow.set("IP_ADDRESS", ipaddress);
            primaryRow.set("NAME", newhost);
            primaryRow.set("PORT", port);

            dobj.updateRow(primaryRow);
            ResourcesUtil.getInstance().update(dobj);

            LOGGER.log(Level.INFO, "updatePrimaryServer in nginx.conf");
            // flag is set after a line starting with upstream primary or upstream secondary; the
            // header line itself is not checked. While the flag is set, the line holding the old
            // server entry is replaced. A non-comment line containing } gets the new entry written
            // before it. A line already holding the new entry just clears the flag. Example, port
            // 8080: server A:8080; becomes server B:8080;.
            final String COMMENT_CHAR = "#";
            final String secondaryHint = "upstream secondary";
            final String primaryHint = "upstream primary";
            final String oldContent = "server " + oldIP + ":" + port + ";";
            final String addSecondaryContent = "   server " + ipaddress + ":" + port + ";";
            final String communityvalueOld = "\"" + primaryRow.getLong("ID") + "\" \"" + protocol + "://" + oldIP + ":" + port + "\";";
            final String communityvalue = "\t\t \"" + primaryRow.getLong("ID") + "\" \"" + protocol + "://" + ipaddress + ":" + port + "\";";
            final String startHint = "map $community_tab $action_route {";
            boolean flag = false;
            boolean communityFlag = false;
            File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
            File temp = null;
            boolean success = false;
            synchronized (LoadbalancerUtil.NGINX_FILE_LOCK) {
                try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter((temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile())));) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        String trimmed = line.trim();

                        if (flag) {
                            if (line.contains(oldContent)) {
                                line = addSecondaryContent;
                                flag = false;
                            } else if (trimmed.contains("}") && !line.startsWith(COMMENT_CHAR)) {
                                fw.write(addSecondaryContent + System.lineSeparator());
                                flag = false;
                            } else if (trimmed.startsWith(addSecondaryContent.trim())) {
                                flag = false;
                            }
                        }

                        if (trimmed.startsWith(secondaryHint) || trimmed.startsWith(primaryHint)) {
                            flag = true;
                        }

                        if (communityFlag) {
                            if (trimmed.contains("}")) {
                                communityFlag = false;
                            } else if (trimmed.contains(communityvalueOld)) {
                                line = communityvalue;
                                communityFlag = false;
                            }
                        } else if (trimmed.startsWith(startHint)) {
                            communityFlag = true;
                        }

                        fw.write(line + System.lineSeparator());
                    }
                    fw.flush();
                    success = true;
                } catch (Exception exception) {
                    // On failure the stack trace is printed and the original nginx.conf is kept,
                    // since success stays false.
                    exception.printStackTrace();
                } finally {
                    if (success) {
                        LoadbalancerUtil.getInstance().replaceFile(file, temp);
                    }
                }
            }
        }
    }


    /**
     * start() passes a null serverName. A nonzero port is handed to lbUtil and stored as
     * TOMCAT_RECEIVER_PORT for appServerID. A port of 0 is treated as no free port: the server is
     * marked DISCONNECTED with a reason key and startup aborts.
     */
    private void changeReceiverIPAndPort(String serverName, int receiverPort, Long appServerID) throws Exception {
        if (receiverPort != 0) {
            lbUtil.changeReceiverPortIfOccupied(serverName, receiverPort);
            UpdateQuery receiverPortUpdateQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
            receiverPortUpdateQuery.setUpdateColumn("TOMCAT_RECEIVER_PORT", receiverPort);
            receiverPortUpdateQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), appServerID, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(receiverPortUpdateQuery);
        } else {
            lbUtil.updateLoadbalancerServerStatus(appServerID, "DISCONNECTED", "lb.tomcat.receiver.port.availability.failure");
            ConsoleOut.println("No port is available between 4000-4010 to locate for tomcat receiver. This may be due to firewall blocking. Open a port between 4000-4010.");
            throw new Exception("ERROR: No port is available between 4000-4010 to locate for tomcat receiver. This may be due to firewall blocking. Open a port between 4000-4010.");
        }
    }

}
