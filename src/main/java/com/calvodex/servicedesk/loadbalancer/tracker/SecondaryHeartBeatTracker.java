package com.calvodex.servicedesk.loadbalancer.tracker;

import com.calvodex.externalcache.ExternalCacheConnection;
import com.zoho.jedis.v448.Jedis;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes this server's heartbeat key with a time-to-live. If the timer stops, the key expires
 * after alive_time seconds and the primary treats the server as down. The timer period must be
 * shorter than alive_time.
 */
public class SecondaryHeartBeatTracker extends TimerTask {

    /**
     * Secondary heart tracker run periodically to add Secondary server's heart beat to Primary.
     */

    private static final Logger LOGGER = Logger.getLogger(SecondaryHeartBeatTracker.class.getName());

    /**
     * Static, so one key is shared by all instances. No heartbeat is sent until it is set.
     */
    private static String appserver_name = null;

    private static final String ALIVE = "Alive";

    private static int alive_time = 5; // seconds


    @Override
    public void run() {
        try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
            if ((jedis != null) && (appserver_name != null)) {
                jedis.set(appserver_name, ALIVE);
                // Each tick resets the time-to-live.
                jedis.expire(appserver_name, alive_time);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Can't add heart beat entry", e);
        }
    }

    /**
     * This method will initiate the tracker with key which we have to add in redis.
     *
     * @param key
     */
    public void setKeyForTracker(String key) {
        appserver_name = key;
    }

    /**
     * This method will initiate value of Heartbeat time.
     *
     * @param alive
     */

    public void setHeartBeatAliveTime(int alive) {
        alive_time = alive;
    }
}
