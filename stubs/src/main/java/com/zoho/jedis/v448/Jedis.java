// Stand-in for the host's repackaged Jedis 4.4.8 client: the real client under the host's package name.
package com.zoho.jedis.v448;

import java.net.URI;

public class Jedis extends redis.clients.jedis.Jedis {
	public Jedis(URI uri) {
		super(uri);
	}
}
