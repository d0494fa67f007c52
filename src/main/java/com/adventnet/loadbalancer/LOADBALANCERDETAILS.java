/*
 * Names the LoadbalancerDetails table and its four columns, pairing each column name with an index
 * from 1 to 4 in declaration order; the private constructor leaves only static access.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERDETAILS
{
    private LOADBALANCERDETAILS()
    {
    }
    public static final String TABLE="LoadbalancerDetails";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String CATEGORY="CATEGORY";
    public static final int CATEGORY_IDX=2;

    public static final String PARAMETER="PARAMETER";
    public static final int PARAMETER_IDX=3;

    public static final String PARAMVALUE="PARAMVALUE";
    public static final int PARAMVALUE_IDX=4;

}
