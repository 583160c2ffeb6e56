package com.zalvono.vpnplus.core;

/**
 * The fixed head of the client signature request that PacketGenerator sends, which tells the
 * server a VPN client is speaking. The request is typed image/jpeg, so it starts like one.
 */
public class WaterMark {
    public static final byte[] WATER_MARK = new byte[]{
            (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0x00, 0x10,
            'V', 'P', 'N', 'P', 'L', 'U', 'S', 0x00, 0x01, 0x01
    };
}
