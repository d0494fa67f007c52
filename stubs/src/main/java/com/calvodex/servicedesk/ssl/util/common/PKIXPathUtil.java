// Stand-in for the host's per-module trust store: keeps a peer's certificate chain (fetched from host:port) in memory and trusts it.
package com.calvodex.servicedesk.ssl.util.common;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class PKIXPathUtil {
	private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());
	private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();
	private final ConcurrentHashMap<String, X509Certificate[]> trustedChains = new ConcurrentHashMap<>();

	public static PKIXPathUtil getInstance() {
		return INSTANCE;
	}

	public boolean isCustomTrustStoreConfigured(String module) {
		return trustedChains.containsKey(module);
	}

	/** A factory trusting only the certificates stored for the module, or null when none are. */
	public SSLSocketFactory getSocketFactoryForModule(String module) throws Exception {
		X509Certificate[] chain = trustedChains.get(module);
		if (chain == null) {
			return null;
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		for (int i = 0; i < chain.length; i++) {
			store.setCertificateEntry("cert" + i, chain[i]);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/** Fetches the certificate chain host:port presents and keeps it for the module (kept as is when replace is false and one is stored). */
	public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean replace, JSONObject params) throws Exception {
		LOGGER.log(Level.INFO, "Trust store for {0}: fetch certificate of {1}:{2} (requested by {3})", new Object[] { module, host, String.valueOf(port), params });
		if (!replace && isCustomTrustStoreConfigured(module)) {
			return;
		}
		X509Certificate[][] captured = new X509Certificate[1][];
		TrustManager capture = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				captured[0] = chain;
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { capture }, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
			socket.connect(new java.net.InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(10000);
			socket.startHandshake();
		}
		if (captured[0] == null || captured[0].length == 0) {
			throw new IllegalStateException("No certificate from " + host + ":" + port);
		}
		trustedChains.put(module, captured[0]);
	}

	/**
	 * The helpdesk id and params are only logged; chains are stored per module, not per portal.
	 */
	public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject params) {
		LOGGER.log(Level.INFO, "Trust store for {0} removed (portal {1}, requested by {2})", new Object[] { module, helpdeskId, params });
		trustedChains.remove(module);
	}
}
