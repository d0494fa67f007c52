/*
 * Names the LoadbalancerFileMapping table and its four columns with indexes 1 to 4 in declaration
 * order; APPSERVER_ID uses the same string as the like-named constant in the other load balancer
 * table classes.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERFILEMAPPING
{
    private LOADBALANCERFILEMAPPING()
    {
    }
    public static final String TABLE="LoadbalancerFileMapping";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String APPSERVER_ID="APPSERVER_ID";
    public static final int APPSERVER_ID_IDX=2;

    public static final String IS_SYNCED="IS_SYNCED";
    public static final int IS_SYNCED_IDX=3;

    public static final String FILE_SYNC_ID="FILE_SYNC_ID";
    public static final int FILE_SYNC_ID_IDX=4;

}
