/*
 * Names the LoadbalancerStatusDefinition table and its two columns, ID and NAME, at indexes 1 and
 * 2; only static constants are exposed.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERSTATUSDEFINITION
{
    private LOADBALANCERSTATUSDEFINITION()
    {
    }
    public static final String TABLE="LoadbalancerStatusDefinition";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String NAME="NAME";
    public static final int NAME_IDX=2;

}
