/*
 * Names the LoadbalancerMetaDataCacheSyncMapping table and its four columns, indexed 1 to 4. The
 * columns have the same strings and positions as the file mapping constants, except that the
 * fourth is CACHE_SYNC_ID.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERMETADATACACHESYNCMAPPING
{
    private LOADBALANCERMETADATACACHESYNCMAPPING()
    {
    }
    public static final String TABLE="LoadbalancerMetaDataCacheSyncMapping";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String APPSERVER_ID="APPSERVER_ID";
    public static final int APPSERVER_ID_IDX=2;

    public static final String IS_SYNCED="IS_SYNCED";
    public static final int IS_SYNCED_IDX=3;

    public static final String CACHE_SYNC_ID="CACHE_SYNC_ID";
    public static final int CACHE_SYNC_ID_IDX=4;

}
