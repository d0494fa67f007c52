// Stand-in for the host's cache manager: holds the cache repository the app server was started with.
package com.adventnet.persistence.cache;

import com.calvodex.mdh.SDPCacheRepositoryImpl;

public class CacheManager {
	private static volatile SDPCacheRepositoryImpl repository = new SDPCacheRepositoryImpl();

	public static SDPCacheRepositoryImpl getCacheRepository() {
		return repository;
	}

	public static void setCacheRepository(SDPCacheRepositoryImpl repo) {
		repository = repo;
	}
}
