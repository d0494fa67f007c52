/*
 * Names the LoadbalancerFileSyncOperation table and its two columns, ID and NAME, at indexes 1 and
 * 2; the class cannot be instantiated.
 */
package com.adventnet.loadbalancer;

public final class LOADBALANCERFILESYNCOPERATION
{
    private LOADBALANCERFILESYNCOPERATION()
    {
    }
    public static final String TABLE="LoadbalancerFileSyncOperation";

    public static final String ID="ID";
    public static final int ID_IDX=1;

    public static final String NAME="NAME";
    public static final int NAME_IDX=2;

}
