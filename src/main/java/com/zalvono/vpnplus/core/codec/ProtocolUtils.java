/*
 * Header-sniffing helpers for raw Ethernet frames; they use fixed byte offsets and absolute
 * getters, so the buffer's reader index never moves.
 */
package com.zalvono.vpnplus.core.codec;

import io.netty.buffer.ByteBuf;

import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.UdpPort;

public class ProtocolUtils {

    public static final int ETHERNET_HEADER_SIZE = 14;
    public static final int ETHERNET_HEADER_TYPE_OFFSET = 12;
    public static final int IPV4_HEADER_SIZE = 20;
    public static final int IPV4_HEADER_PROTOCOL_OFFSET = 9;
    public static final int IPV4_HEADER_DST_ADDR_OFFSET = 16;
    public static final int UDP_HEADER_SIZE = 8;
    public static final int UDP_HEADER_SRC_PORT_OFFSET = 0;

    public static final int ARP_PACKET_OFFSET = ETHERNET_HEADER_SIZE;
    public static final int IPV4_PACKET_OFFSET = ETHERNET_HEADER_SIZE;
    /**
     * 14 + 20 + 8 = 42: the DHCP payload starts after the Ethernet header, a fixed 20-byte IPv4
     * header with no options, and the UDP header.
     */
    public static final int DHCP_PACKET_OFFSET = ETHERNET_HEADER_SIZE + IPV4_HEADER_SIZE + UDP_HEADER_SIZE;

    public static boolean isArpPacket(ByteBuf byteBuf) {
        return EtherType.getInstance(byteBuf.getShort(ETHERNET_HEADER_TYPE_OFFSET)) == EtherType.ARP;
    }

    public static boolean isDhcpPacket(ByteBuf byteBuf) {
        // Matches IPv4 frames carrying UDP whose source port is BOOTPS; the protocol byte is read
        // at 14 + 9 = 23 and the UDP source port at 14 + 20 = 34.
        return EtherType.getInstance(byteBuf.getShort(ETHERNET_HEADER_TYPE_OFFSET)) == EtherType.IPV4 &&
                IpNumber.getInstance(byteBuf.getByte(ETHERNET_HEADER_SIZE + IPV4_HEADER_PROTOCOL_OFFSET)) == IpNumber.UDP &&
                UdpPort.getInstance(byteBuf.getShort(ETHERNET_HEADER_SIZE + IPV4_HEADER_SIZE + UDP_HEADER_SRC_PORT_OFFSET)) == UdpPort.BOOTPS;
    }

    public static boolean isIpv4Packet(ByteBuf byteBuf) {
        return EtherType.getInstance(byteBuf.getShort(ETHERNET_HEADER_TYPE_OFFSET)) == EtherType.IPV4;
    }
}
