/*
 * Holds the addressing state of the tap interface in static fields that the whole app shares, plus
 * a MAC address that stays the same across runs through a stored seed. clearIpInfo resets the
 * address values, the DNS list, the lease time and the ARP table, while clear also drops the
 * server routes.
 */
package com.zalvono.vpnplus.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.pcap4j.util.MacAddress;

/**
 * {@link TapInterface} stores the addressing state of the virtual tap interface.
 */
public class TapInterface {

    public static InetAddress interfaceIp;
    public static InetAddress interfaceNetmask;
    public static InetAddress gatewayIp;
    public static List<InetAddress> dnsIpList = new ArrayList<>();
    public static MacAddress macAddress;
    public static Map<InetAddress, MacAddress> arpTable = new HashMap<>();
    public static List<ServerRoute> serverRouteList = new ArrayList<>();
    public static int ipLeaseTime;

    public static void generateMacAddress(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing seed reads as 0, so the first run draws a random seed and stores it, and later
        // runs derive the same MAC from it.
        long macSeed = sp.getLong("mac", 0);
        if (macSeed == 0) {
            macSeed = new Random().nextLong();
            sp.edit().putLong("mac", macSeed).apply();
        }

        // Bits 8 to 31 of the seed give the last three bytes. For example, seed 0x12ABCDEF gives
        // 12, AB and CD, and the low byte EF is unused.
        byte one = (byte) (macSeed >> 24 & 0xFF);
        byte two = (byte) (macSeed >> 16 & 0xFF);
        byte three = (byte) (macSeed >> 8 & 0xFF);
        final byte[] macAddressData = new byte[]{(byte) 0x02, (byte) 0x11, (byte) 0x32,
                one, two, three};

        macAddress = MacAddress.getByAddress(macAddressData);
    }

    /**
     * Full reset, including the server routes that clearIpInfo keeps.
     */
    public static void clear() {
        clearIpInfo();
        serverRouteList.clear();
    }

    public static void clearIpInfo() {
        interfaceIp = null;
        interfaceNetmask = null;
        gatewayIp = null;
        dnsIpList.clear();
        ipLeaseTime = 0;
        arpTable.clear();
    }
}
