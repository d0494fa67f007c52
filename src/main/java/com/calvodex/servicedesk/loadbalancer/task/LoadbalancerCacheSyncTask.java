/*
 * Sends one cache-sync or websocket-message action to another app server, which is described by a
 * database row. For actions other than sync_ws_message, it logs when the reply is not a status of
 * success. Each instance is a Runnable that can be handed to a thread or executor, and run catches
 * and logs its exceptions instead of throwing them.
 */
package com.calvodex.servicedesk.loadbalancer.task;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LoadbalancerCacheSyncTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(LoadbalancerCacheSyncTask.class.getName());
    private static final String SUCCESS = "success";
    private static final String STATUS = "status";
    private String task = null;
    private JSONObject params = null;
    private String threadName = null;
    private Row rowObj = null;

    /**
     * The hostName argument is only stored in threadName; run takes the target host from rowObj's
     * NAME column instead.
     */
    public LoadbalancerCacheSyncTask(String action, String hostName, JSONObject params, Row rowObj) {
        this.task = action;
        this.params = params;
        this.rowObj = rowObj;
        this.threadName = hostName;
    }

    @Override
    public void run() {
        try {
            String scheme = rowObj.getString("PROTOCOL");
            String hostName = rowObj.getString("NAME");
            Integer port = rowObj.getInt("PORT");
            Long serverID = rowObj.getLong("ID");

            // The boolean argument is false only for sync_ws_message, and the last two arguments
            // pass this server's ID and the target row's ID.
            JSONObject responseObj = LoadbalancerUtil.getInstance().notifyToOtherAppServer(task, scheme, hostName, port, params, null, !"sync_ws_message".equals(task), LoadbalancerUtil.getInstance().getCurrentServerID(), serverID);

            if(!"sync_ws_message".equals(task) && (responseObj == null || !responseObj.has(STATUS) || !SUCCESS.equals(responseObj.getString(STATUS)))){
                // The failure log names cache_key when params has it, else the table_details array
                // as text; params with neither key makes getJSONArray throw, so control lands in
                // the catch below.
                String key = params.has("cache_key") ? params.getString("cache_key") : params.getJSONArray("table_details").toString();
                LOGGER.log(Level.INFO, "CACHE SYNC FAILED. ACTION : {0} , CACHE KEY : {1} ", new Object[]{task, key});
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ERROR ::: MICKEY CACHE SYNC ::: server:; action: {0}; MESSAGE: {1}", new Object[]{task, e.getMessage()});
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }

    }

}
