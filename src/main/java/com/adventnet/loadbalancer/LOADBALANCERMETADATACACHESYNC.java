/*
 * Names the LoadbalancerMetaDataCacheSync table and its five columns, indexed 1 to 5 in
 * declaration order. TABLE_NAME is a column constant, distinct from TABLE, which holds this
 * table's own name.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERMETADATACACHESYNC
{
    private LOADBALANCERMETADATACACHESYNC()
    {
    }
    public static final String TABLE="LoadbalancerMetaDataCacheSync";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String OPERATION="OPERATION";
    public static final int OPERATION_IDX=2;

    public static final String TABLE_NAME="TABLE_NAME";
    public static final int TABLE_NAME_IDX=3;

    public static final String MODULE_NAME="MODULE_NAME";
    public static final int MODULE_NAME_IDX=4;

    public static final String MODIFIED_TIME="MODIFIED_TIME";
    public static final int MODIFIED_TIME_IDX=5;

}
