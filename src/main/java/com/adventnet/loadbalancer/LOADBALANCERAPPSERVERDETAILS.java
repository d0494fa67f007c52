/*
 * Holds string constants for the LoadbalancerAppServerDetails table and its eleven columns, each
 * column name paired with an integer index numbered 1 to 11 in declaration order, so callers can
 * address a column either by name or by position.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERAPPSERVERDETAILS
{
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * constants.
     */
    private LOADBALANCERAPPSERVERDETAILS()
    {
    }
    /**
     * The column name strings below match their own field names exactly.
     */
    public static final String TABLE="LoadbalancerAppServerDetails";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String PROTOCOL="PROTOCOL";
    public static final int PROTOCOL_IDX=2;

    public static final String NAME="NAME";
    public static final int NAME_IDX=3;

    public static final String IP_ADDRESS="IP_ADDRESS";
    public static final int IP_ADDRESS_IDX=4;

    public static final String PORT="PORT";
    public static final int PORT_IDX=5;

    public static final String ISPRIMARY="ISPRIMARY";
    public static final int ISPRIMARY_IDX=6;

    public static final String APPSERVER_ID="APPSERVER_ID";
    public static final int APPSERVER_ID_IDX=7;

    public static final String STATUSID="STATUSID";
    public static final int STATUSID_IDX=8;

    public static final String TOMCAT_RECEIVER_PORT="TOMCAT_RECEIVER_PORT";
    public static final int TOMCAT_RECEIVER_PORT_IDX=9;

    public static final String BUILDNUMBER="BUILDNUMBER";
    public static final int BUILDNUMBER_IDX=10;
    public static final String STATUS_INFO_MESSAGE="STATUS_INFO_MESSAGE";
    public static final int STATUS_INFO_MESSAGE_IDX=11;

}
