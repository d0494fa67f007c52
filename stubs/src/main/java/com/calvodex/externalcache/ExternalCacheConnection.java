// Stand-in for the host's Redis connection factory (address, port and password: GlobalConfig rows of category RedisCache).
package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.jedis.v448.Jedis;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheConnection {
	private static final Logger LOGGER = Logger.getLogger(ExternalCacheConnection.class.getName());
	private static final ExternalCacheConnection INSTANCE = new ExternalCacheConnection();

	public static ExternalCacheConnection getInstance() {
		return INSTANCE;
	}

	/** { address, port, password } from GlobalConfig. */
	static String[] getRedisSettings() throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		return new String[] { config.getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache"), config.getGlobalConfigValue("REDIS_PORT", "RedisCache").trim(), config.getGlobalConfigValue("REDIS_PASSWORD", "RedisCache") };
	}

	/** A new authenticated connection (the caller closes it), or null when Redis does not answer within the client's 2 s timeout. */
	public Jedis getJedis() {
		String[] settings;
		try {
			settings = getRedisSettings();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "RedisCache rows of GlobalConfig not readable", e);
			return null;
		}
		Jedis jedis = null;
		try {
			String userInfo = settings[2] == null || settings[2].isEmpty() ? null : ":" + settings[2];
			jedis = new Jedis(new URI("redis", userInfo, settings[0], Integer.parseInt(settings[1]), null, null, null));
			jedis.ping();
			return jedis;
		} catch (Exception e) {
			// the message may carry the connection URI with the password
			LOGGER.log(Level.WARNING, "Redis not reachable: {0}", e.getClass().getName());
			if (jedis != null) {
				jedis.close();
			}
			return null;
		}
	}
}
