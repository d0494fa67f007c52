/*
 * Names the LoadbalancerFileSync table and its five columns, pairing each with an index from 1 to
 * 5 in declaration order. MODIFIED_TIME uses the same string as the column of that name in the
 * export configuration constants.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERFILESYNC
{
    private LOADBALANCERFILESYNC()
    {
    }
    public static final String TABLE="LoadbalancerFileSync";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String FILE_NAME="FILE_NAME";
    public static final int FILE_NAME_IDX=2;

    public static final String OPERATION_ID="OPERATION_ID";
    public static final int OPERATION_ID_IDX=3;

    public static final String FILE_DATA="FILE_DATA";
    public static final int FILE_DATA_IDX=4;

    public static final String MODIFIED_TIME="MODIFIED_TIME";
    public static final int MODIFIED_TIME_IDX=5;

}
