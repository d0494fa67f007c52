/*
 * Checks, on each timer tick, the heartbeat keys that secondary application servers keep in the
 * external cache, and treats a missing key as a lost server. For each non-deleted server row, a
 * CONNECTED server whose key is gone is marked down in the load balancer configuration and set to
 * DISCONNECTED. A server whose key is present but is not CONNECTED is moved back toward CONNECTED.
 * A DISCONNECTED server rejoins once a prerequisite call to it succeeds, and a newly configured
 * server first gets its folders copied by a background robocopy thread. The static
 * configuredServer map carries that thread's result to later ticks. Configuration edits go through
 * a temp file under a shared lock followed by a reload, and a global secondary-down flag is kept
 * in step with the rows seen each run.
 */
package com.calvodex.servicedesk.loadbalancer.tracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.externalcache.ExternalCacheConnection;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.zoho.jedis.v448.Jedis;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Has no instance fields of its own; all state is static, so every instance and every tick share
 * the same configuredServer map.
 */
public class PrimaryHeartBeatTracker extends TimerTask {

    /**
     * Primary heart beat tracker will run periodically to check the secondary server's heart beat.
     */

    private static final Logger LOGGER = Logger.getLogger(PrimaryHeartBeatTracker.class.getName());

    /**
     * Keyed by server ID; each value holds NAME, APPSERVER_ID, PROTOCOL and the sync-completed
     * flag. An entry is added when a folder sync starts and removed when the server is switched to
     * connected or its heartbeat key disappears.
     */
    private static HashMap<Long, JSONObject> configuredServer = new HashMap<Long, JSONObject>();

    /**
     * Heartbeat key of a secondary is this prefix plus its ID, so server 7 is looked up as
     * "server_7".
     */
    private static final String PREFIX_KEY = "server_";
    /**
     * Name of the boolean in each configuredServer value that the sync thread sets and later ticks
     * read.
     */
    private static final String IS_SYNC_COMPLETED = "FileSyncCompleted" ;

    @Override
    public void run() {
        // The connection is closed by try-with-resources; when no connection is returned, the
        // whole tick does nothing and no status or flag changes.
        try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
            if (jedis != null) {
               // isNeedToNotify turns true only when a CONNECTED server is taken down in this
               // tick. isAnySecondaryDown also turns true for servers that were already
               // DISCONNECTED.
               boolean isNeedToNotify = false;
               boolean isAnySecondaryDown = false;
               DataObject dObject = LoadbalancerUtil.getInstance().getAllSecondaryServersDO();
               // Without the table, no rows are seen, isAnySecondaryDown stays false, and a set
               // secondary-down flag is cleared below.
               if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                   Row rowObj = null;
                   Long serverID = null;
                   String name = null;
                   int port = 0;
                   int tomcatReceiverPort = 0;
                   String status = null;
                   // DELETED servers are left out.
                   Iterator<?> it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), LoadbalancerUtil.getInstance().getLoadbalancerStatusID("DELETED"), QueryConstants.NOT_EQUAL));
                   while (it.hasNext()) {
                       rowObj = (Row) it.next();
                       serverID = rowObj.getLong("ID");
                       name = rowObj.getString("NAME");
                       port = rowObj.getInt("PORT");
                       tomcatReceiverPort = rowObj.getInt("TOMCAT_RECEIVER_PORT");
                       status = LoadbalancerUtil.getInstance().getLoadbalancerStatusName(rowObj.getLong("STATUSID"));
                       if ("DISCONNECTED".equals(status)) {
                           isAnySecondaryDown = true;
                       }
                       // A missing key means the secondary has stopped refreshing its heartbeat
                       // and the key has expired.
                       if (!jedis.exists(PREFIX_KEY + serverID)) {
                           if (configuredServer.containsKey(serverID)) {
                               // Dropping the sync entry makes the server start a fresh folder
                               // sync the next time its key appears while it is in a configured or
                               // sync state.
                               configuredServer.remove(serverID);
                           }
                           if ("CONNECTED".equals(status)) {
                               // The server is marked down in the configuration first, so traffic
                               // stops going to it before its row is set to DISCONNECTED and it is
                               // queued for pending sync.
                               disableSecondaryServer(rowObj.getString("IP_ADDRESS"), port);
                               LoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(serverID, "DISCONNECTED");
                               LoadbalancerUtil.getInstance().addServerInPendingSync(serverID);
                               isAnySecondaryDown = true;
                               isNeedToNotify = true;
                           }
                       } else {
                           // Recovery is attempted only while the attachment path is up; CONNECTED
                           // servers with a live key need nothing.
                           if (!LoadbalancerUtil.getInstance().isAttachmentPathDown() && !"CONNECTED".equals(status)) {
                               checkAndUpdateReachableStatus(serverID, rowObj.getString("PROTOCOL"), name, rowObj.getString("IP_ADDRESS"), port, tomcatReceiverPort, status, rowObj.getString("APPSERVER_ID"));
                           }
                       }
                   }
               }
               // Notification fires only on the change from not-down to down, and only if a server
               // dropped in this tick. A server found already DISCONNECTED sets the flag silently.
               if (isAnySecondaryDown) {
                   if (!LoadbalancerUtil.getInstance().isAnySecondaryServerDown()) {
                       if (isNeedToNotify) {
                           LoadbalancerUtil.getInstance().sendNotitifactionForLoadbalancer("secondary-server-down");
                       }
                       LoadbalancerUtil.getInstance().markAsSecondaryServerDown(true);
                   }
               } else if (LoadbalancerUtil.getInstance().isAnySecondaryServerDown()) {
                   LoadbalancerUtil.getInstance().markAsSecondaryServerDown(false);
               }
            }
        } catch (Exception e) {
            // Any exception ends the rest of this tick; the next scheduled run starts over from
            // the database rows.
            LOGGER.log(Level.SEVERE, "Can't check heart beat entry {0}", e.getMessage());
        }
    }

    /**
     * Handles a live server in one of two ways: a DISCONNECTED server is reconnected directly,
     * while CONFIGURED, SYNC_INPROGRESS and SYNC_FAILED servers go through the folder-sync
     * handshake in configuredServer. Other statuses are ignored.
     */
    private void checkAndUpdateReachableStatus(Long server_id, String scheme, String server_name, String ip, int port, int tomcatReceiverPort, String status, String appserverid) throws Exception {
        // Without the load balancer license flag, no recovery is attempted and the status stays as
        // it is.
        if (!AELoadbalancerUtil.isLBLicense) {
            return;
        }
        if ("DISCONNECTED".equals(status)) {
            JSONObject params = new JSONObject();
            params.put("table_details", LoadbalancerUtil.getInstance().getMickeyCachedTableList());
            try {
                // When the server has pending cache entries, they and the current banner flags are
                // stored under per-server keys before the prerequisite call. The finally block
                // removes both keys whether the call succeeds, fails or throws.
                if (LoadbalancerUtil.getInstance().getPendingSyncCacheList().get(server_id) != null) {
                    JSONObject json = new JSONObject();
                    json.put("SecondaryServerDown", LoadbalancerUtil.getInstance().isAnySecondaryServerDown());
                    json.put("AttachmentPathDown", LoadbalancerUtil.getInstance().isAttachmentPathDown());
                    ExternalCacheRepositoryImpl.getInstance().addToCache("sync_banner_info_to_server_" + server_id, json);
                    ExternalCacheRepositoryImpl.getInstance().addToCache("pending_cache_sync_list_" + server_id, LoadbalancerUtil.getInstance().getPendingSyncCacheList().get(server_id));
                }
                JSONObject result = LoadbalancerUtil.getInstance().notifyToOtherAppServer("prerequisite_tasks_to_connect_app_server", scheme, server_name, port, params, null, true, LoadbalancerUtil.getInstance().getCurrentServerID(), server_id);
                if (result != null) {
                    // Reconnection goes ahead only when the reply carries status "success"; a null
                    // or other reply leaves the server DISCONNECTED for the next tick to retry.
                    if (result.has("status") && "success".equals(result.getString("status"))) {
                        String newIp = ip;
                        // In HA mode the stored address becomes the configured virtual IP;
                        // otherwise it is re-resolved from the server name by DNS.
                        if ("Enabled".equals(SDPHAUtil.getInstance().getHAConfigValue("HAMODE"))) {
                            newIp = SDPHAUtil.getInstance().getHAConfigValue("VIRTUAL_IP");
                        } else {
                            newIp = InetAddress.getByName(server_name).getHostAddress();
                        }
                        // When the address has changed, the database row is updated, and the old
                        // and new addresses are passed with the unchanged port to the
                        // configuration update before the server is enabled under the new address.
                        if (!newIp.equals(ip)) {
                            UpdateQuery upQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
                            upQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), server_id, QueryConstants.EQUAL));
                            upQuery.setUpdateColumn("IP_ADDRESS", newIp);
                            ResourcesUtil.getInstance().update(upQuery);
                            LoadbalancerUtil.getInstance().updatePortInNginxConfigFile(port, port, ip, newIp);
                        }
                        // Order: enable in the configuration, set CONNECTED, drop the cached entry
                        // keyed "name:tomcatReceiverPort", then remove the server from pending
                        // sync.
                        enableSecondaryServer(newIp, port);
                        LoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(server_id, "CONNECTED");
                        ExternalCacheRepositoryImpl.getInstance().removeCachedData(server_name + ":" + tomcatReceiverPort);
                        LoadbalancerUtil.getInstance().removerServerInPendingSync(server_id);
                    }
                }
            } finally {
                ExternalCacheRepositoryImpl.getInstance().removeCachedData("pending_cache_sync_list_" + server_id);
                ExternalCacheRepositoryImpl.getInstance().removeCachedData("sync_banner_info_to_server_" + server_id);
            }
        } else if ("CONFIGURED".equals(status) || "SYNC_INPROGRESS".equals(status) || "SYNC_FAILED".equals(status)) {
            // An entry here means a sync was already started. While its flag is false, each tick
            // does nothing and waits, so after a failed sync the entry stays and no new sync
            // starts until it is removed.
            if (!configuredServer.isEmpty() && configuredServer.containsKey(server_id)) {
                // Once the sync thread has set the flag, the address is refreshed as in the
                // DISCONNECTED branch. The server is then switched to connected and its entry
                // removed.
                if (configuredServer.containsKey(server_id) && configuredServer.get(server_id).getBoolean(IS_SYNC_COMPLETED)) {
                    String newIp = ip;
                    if ("Enabled".equals(SDPHAUtil.getInstance().getHAConfigValue("HAMODE"))) {
                        newIp = SDPHAUtil.getInstance().getHAConfigValue("VIRTUAL_IP");
                    } else {
                        newIp = InetAddress.getByName(server_name).getHostAddress();
                    }
                    if (!newIp.equals(ip)) {
                        UpdateQuery upQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
                        upQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), server_id, QueryConstants.EQUAL));
                        upQuery.setUpdateColumn("IP_ADDRESS", newIp);
                        ResourcesUtil.getInstance().update(upQuery);
                        LoadbalancerUtil.getInstance().updatePortInNginxConfigFile(port, port, ip, newIp);
                    }
                    LoadbalancerUtil.getInstance().changeStatusToConnected(server_id, scheme, server_name, newIp, port, appserverid);
                    configuredServer.remove(server_id);
                }
            } else {
                // The entry is stored before the thread starts because the thread reads its NAME
                // and APPSERVER_ID from configuredServer.
                LoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(server_id, "SYNC_INPROGRESS");
                JSONObject serverObj = new JSONObject();
                serverObj.put("NAME", server_name);
                serverObj.put("APPSERVER_ID", appserverid);
                serverObj.put("PROTOCOL", scheme);
                serverObj.put(IS_SYNC_COMPLETED, false);
                configuredServer.put(server_id, serverObj);
                syncAllFoldersToSecondary(server_id);
            }
        }
    }

    /**
     * The server ID reaches the worker only through the thread name: ID 12 names the thread "12",
     * and the worker parses it back with Long.parseLong.
     */
    private void syncAllFoldersToSecondary(Long id) {
        Thread myThread = new Thread(new Runnable() {
            public void run() {
                String threadName = Thread.currentThread().getName();
                Long server_id = Long.parseLong(threadName);
                if (server_id != null) {
                    try {
                        JSONObject serverObj = configuredServer.get(server_id);
                        String machine_name = serverObj.getString("NAME");
                        String appserverid = serverObj.getString("APPSERVER_ID");
                        // The copy runs only when the shared directory is reachable. A successful
                        // copy sets the flag and returns, skipping the failure marking below.
                        boolean isShared = LoadbalancerUtil.getInstance().isSharedDirectoryAccessible(machine_name, appserverid);
                        if (isShared) {
                            boolean isSync = copyFilesToSecondaryServer(machine_name, appserverid);
                            if (isSync) {
                                configuredServer.get(server_id).put(IS_SYNC_COMPLETED, true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Error occurred :: {0}", e.getMessage());
                    }
                }
                // Reached when the directory is not shared, the copy returns false, or an
                // exception is thrown. The row becomes SYNC_FAILED and the flag stays false.
                try {
                    LoadbalancerUtil.getInstance().updateLoadbalancerServerStatus(server_id, "SYNC_FAILED");
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error while updating appserver status.");
                }
               configuredServer.get(server_id).put(IS_SYNC_COMPLETED, false);
               LOGGER.log(Level.WARNING, "RESTART NEEDED : File sync failed on configured server. kindly verify the primary and secondary app server's are reachable.");
            }
        });
        // The name must be set before start, since the worker derives its server ID from it.
        myThread.setName(id.toString());
        myThread.start();
    }

    /**
     * Copy files in the given directories to the specified server.
     *
     * @param name
     * @return true or false.
     */
    private boolean copyFilesToSecondaryServer(String name, String appserverid) throws Exception {
        // Runs one cmd /c robocopy per watched folder into the secondary's shared folder over a
        // UNC path. It returns false as soon as starting or reading a process throws. Otherwise it
        // returns true, even when robocopy reports a failing exit code, which is only logged.
        Process process = null;
        // The configured value is comma separated, so "conf,lib" gives two iterations.
        String[] folders_list = (LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("directories_to_be_watched_by_filewatcher")).split(",");
        String homeDir = System.getProperty("server.home");
        for (int i = 0; i < folders_list.length; i++) {
            List<String> commandList = new ArrayList<String>();
            commandList.add("cmd");
            commandList.add("/c");
            
            // Sources sit under the server.home property; with home "C:\app" and folder "conf" the
            // source is "C:\app\conf".
            String srcFile = homeDir + File.separator + folders_list[i];
            // The machine name is cleaned of OS command injection characters before it goes into
            // the UNC path and the command line.
            String machineName = SecurityUtil.getInstance().removeOSCommandInjectionChars(name);
            String destFile = "\\\\" + machineName + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY + folders_list[i];
            
            // make sure srcFile and destFile stay inside their base directories
            if (new File(srcFile).getAbsolutePath().startsWith(new File(homeDir).getAbsolutePath()) && Paths.get(destFile).normalize().startsWith(Paths.get("\\\\" + machineName + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY).normalize())) {
            	// When a watched folder is absent locally, the matching destination is deleted if
            	// it exists, and nothing is copied.
            	if (!new File(srcFile).exists()) {
            	    File destDir = new File(destFile); 
            	    if (destDir.exists()) {
            	        destDir.delete();
            	    }
            	} else {
            		// For lib only the resources subfolder and the xml and dat files are copied,
            		// without /MIR, and the license backup file is excluded.
            		if (folders_list[i].equals("lib")) {
            			commandList.add("robocopy \"" + srcFile + "\" " + destFile + " resources *.xml *.dat /NJH /NJS /XF backuplb-AdventNetLicense.xml /R:3 /W:5");
            		} else if (folders_list[i].equals("conf")) {
            			List<String> ignoreFilesFromDB = new ArrayList<String>();
            			// The ignore list is comma separated with "conf" plus separator prefixes,
            			// and it becomes a space-separated /XF list. For example,
            			// "conf\a.xml,conf\b.dat" becomes "a.xml b.dat".
            			String filesToBeIgnored[] = (LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("conf_files_to_be_ignored_by_filewatcher")).split(",");
            			for (int j = 0; j < filesToBeIgnored.length; j++) {
            				ignoreFilesFromDB.add(filesToBeIgnored[j]);
            			}
            			String ignoreFilesList = String.join(" ", ignoreFilesFromDB);
            			String ignoreFiles = StringUtils.replace(ignoreFilesList, "conf" + File.separator, "");
            			// /MIR makes the destination an exact mirror, removing files absent at the
            			// source except those excluded by /XF. /R:3 /W:5 retries a failed file
            			// three times, five seconds apart.
            			commandList.add("robocopy \"" + srcFile + "\" " + destFile + " /NJH /NJS /MIR /XF " + ignoreFiles + " /R:3 /W:5");
            		} else {
            			commandList.add("robocopy \"" + srcFile + "\" " + destFile + " /NJH /NJS /MIR /R:3 /W:5");
            		}
            		try {
            			// The whole robocopy line is one argument after cmd /c, so cmd parses the
            			// quoting and switches.
            			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            			process = processBuilder.start();
            			StringBuilder strBuilder = new StringBuilder();
                        // Standard output is read to the end before waitFor, so the child cannot
                        // block on a full output pipe.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            				String line;
            				while ((line = reader.readLine()) != null) {
            					strBuilder.append(line).append(System.lineSeparator());
            				}
            			}
            			int exitCode = process.waitFor();
            			// Robocopy exit codes below 4 mean files were copied or nothing needed
            			// copying; from 4 upward there were mismatches or failures, and only then
            			// is the captured output logged.
            			if (exitCode >= 4) {
            				LOGGER.log(Level.INFO, strBuilder.toString());
            			}
            		} catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception : ", e);
            		    // The first failing folder aborts the remaining folders and makes the
            		    // caller mark the sync as failed.
            		    return false;
            		}
            	}
            }
        }
        return true;
    }

    /**
     * This method will disable the Secondary Server entry in configuration file.
     */

    public static void disableSecondaryServer(String ipaddress, int port) {
        // Matches an entry such as "server host:8080;" and rewrites it as "server host:8080
        // down;". Text before the first semicolon, including indentation, is kept.
        String secondaryServer = "server " + ipaddress + ":" + port + ";";
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        boolean success = false;
        // The lock is shared with the other configuration editors, so the read, write, replace and
        // reload steps of one edit never interleave with another.
        synchronized (LoadbalancerUtil.NGINX_FILE_LOCK) {
            // The new content goes to a temp file in the same directory, so the live file is
            // replaced only after a complete write.
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines beginning with "#" are left as they are, and entries already marked
                    // down do not match the pattern, so they are copied unchanged.
                    if (line.trim().startsWith(secondaryServer) && !(line.startsWith("#"))) {
                        if (!line.trim().endsWith("down;")) {
                    	    fw.write(line.split(";")[0] + " down;" + System.lineSeparator());
                        }
                    } else {
                        fw.write(line + System.lineSeparator());
                    }
                }
                fw.flush();
                success = true;
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception : ", exception);
            } finally {
                // On any read or write error the live file is left untouched and no reload
                // happens.
                if (success) {
                    LoadbalancerUtil.getInstance().replaceFile(file, temp);
                }
            }
            try {
                if (success) {
                    LoadbalancerUtil.getInstance().reloadLoadbalancerServer();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception : ", e);
            }
        }
    }
    

    /**
     * This method will enable the Secondary server entry in the configuration file.
     *
     * @param ipAddress
     */
    private void enableSecondaryServer(String ipAddress, int port) throws IOException {
        // Looks for an entry such as "server host:8080 down;" and writes back the text before "
        // down" plus a semicolon, giving "server host:8080;".
        String secondaryServer = "server " + ipAddress + ":" + port + " down;";
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        boolean success = false;
        synchronized (LoadbalancerUtil.NGINX_FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.trim().startsWith(secondaryServer) && !(line.startsWith("#"))) {
                        // A line separator is written after every line in both branches, so line
                        // count and order are kept.
                        fw.write(line.split(" down")[0] + ";");
                    } else {
                        fw.write(line);
                    }
                    fw.write(System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception : ", exception);
            } finally{
                if (success) {
                    LoadbalancerUtil.getInstance().replaceFile(file, temp);
                }
            }
        }
        // Unlike disableSecondaryServer, the reload runs outside the lock and even when the
        // rewrite failed.
        try {
            LoadbalancerUtil.getInstance().reloadLoadbalancerServer();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
    }

}
