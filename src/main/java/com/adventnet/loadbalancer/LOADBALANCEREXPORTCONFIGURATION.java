/*
 * Names the LoadbalancerExportConfiguration table and its five columns, each paired with an index
 * from 1 to 5 in declaration order. APPSERVER_ID uses the same string as the like-named constant
 * in the app server details class.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCEREXPORTCONFIGURATION
{
    private LOADBALANCEREXPORTCONFIGURATION()
    {
    }
    public static final String TABLE="LoadbalancerExportConfiguration";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String CHECKSUM_VALUE="CHECKSUM_VALUE";
    public static final int CHECKSUM_VALUE_IDX=2;

    public static final String MODIFIED_TIME="MODIFIED_TIME";
    public static final int MODIFIED_TIME_IDX=3;

    public static final String APPSERVER_ID="APPSERVER_ID";
    public static final int APPSERVER_ID_IDX=4;

    public static final String ATTACHMENT_ID="ATTACHMENT_ID";
    public static final int ATTACHMENT_ID_IDX=5;

}
