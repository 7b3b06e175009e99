/*
 * Holds the string names of the built-in event kinds, each prefixed "_DESelf_", plus a standalone
 * main that resolves two host names and prints their addresses.
 */
package com.dataeye.sdk.client.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EventType {
    public static final String Event_LevelUp = "_DESelf_Level";
    public static final String Event_EventCount = "_DESelf_Count";
    public static final String Event_Debug = "_DESelf_Debug";
    public static final String Event_TaskBegin = "_DESelf_TaskBegin";
    public static final String Event_TaskEnd = "_DESelf_TaskEnd";
    public static final String Event_LevelsBegin = "_DESelf_LevelsBegin";
    public static final String Event_LevelsEnd = "_DESelf_LevelsEnd";
    
    public static final String Event_ItemBuy = "_DESelf_ItemBuy";
    public static final String Event_ItemGet = "_DESelf_ItemGet";
    public static final String Event_ItemUse = "_DESelf_ItemUse";
    
    public static final String Event_Coin_Num = "_DESelf_Coin_Num";
    public static final String Event_Coin_Lost = "_DESelf_Coin_Lost";
    public static final String Event_Coin_Gain = "_DESelf_Coin_Gain";
    public static final String Event_AddTag = "_DESelf_addTag";
    public static final String Event_RemoveTag = "_DESelf_removeTag";
    
    /**
     * Prints each address of the first host as dotted decimals; an IPv6 address comes out as 16
     * numbers.
     */
    public static final void main(String[] args) throws UnknownHostException {
        // 根据主机名来获取相应的IP的地址
        InetAddress[] inetAddresses = InetAddress.getAllByName("resolve-test.example");
        for (InetAddress ipAddress : inetAddresses) {
            //获得IP的字节数组
            byte[] ip = ipAddress.getAddress();
            String ipStr = "";
            for (byte b : ip) {
                //将字节转换为正整数
                ipStr = ipStr + Integer.toString(b & 0xff) + ".";
            }
            // Drops the trailing dot left by the loop.
            System.out.println(ipStr.subSequence(0, ipStr.length() - 1));
        }
        //根据主机名来获取相应的IP的地址
        System.out.println(InetAddress.getByName("probe.example"));
    }

}
