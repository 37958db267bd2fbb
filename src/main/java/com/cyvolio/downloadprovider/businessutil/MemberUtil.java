/*
 * Each level lookup ignores the experience value and returns -1.
 */
package com.cyvolio.downloadprovider.businessutil;

public class MemberUtil
{
    public static int getUserLevelVip(int experience)
    {
        return -1;
    }

    
    public static int getUserLevelPlatinum(int experience)
    {
        return -1;
    }

    
    public static int getUserLevelDiamond(int experience)
    {
        return -1;
    }
}
