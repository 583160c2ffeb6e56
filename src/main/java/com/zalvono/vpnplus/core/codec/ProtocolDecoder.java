/*
 * Splits each received Ethernet frame by EtherType and strips its headers. ARP frames and DHCP
 * frames from the BOOTPS port are parsed into pcap4j packets from the bytes after their headers.
 * Other IPv4 frames go on as a buffer slice starting at the IP header, and anything else is logged
 * and dropped. The checks come from ProtocolUtils, which reads fixed offsets without moving the
 * reader index.
 */
package com.zalvono.vpnplus.core.codec;

import android.util.Log;

import com.zalvono.vpnplus.core.dhcp.DhcpV4Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.pcap4j.packet.ArpPacket;
import org.pcap4j.packet.Packet;

public class ProtocolDecoder extends MessageToMessageDecoder<ByteBuf> {

    private static final String TAG = "ProtocolDecoder";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {

        // Order matters: DHCP frames also pass the IPv4 test, so the DHCP test runs second and the
        // plain IPv4 test third.
        if (ProtocolUtils.isArpPacket(msg)) {
            if (msg.hasArray()) {
                // Parses straight from the backing array, adding arrayOffset because the buffer's
                // data may start partway into that array.
                Packet packet = ArpPacket.newPacket(msg.array(), msg.arrayOffset() + ProtocolUtils.ARP_PACKET_OFFSET,
                        msg.readableBytes() - ProtocolUtils.ARP_PACKET_OFFSET);
                out.add(packet);
            } else {
                // With no backing array the bytes are copied out, and skipping first moves the
                // reader index past the 14-byte Ethernet header.
                byte[] data = new byte[msg.readableBytes() - ProtocolUtils.ARP_PACKET_OFFSET];
                msg.skipBytes(ProtocolUtils.ARP_PACKET_OFFSET);
                msg.readBytes(data, 0, data.length);
                Packet packet = ArpPacket.newPacket(data, 0, data.length);
                out.add(packet);
            }
        } else if (ProtocolUtils.isDhcpPacket(msg)) {
            if (msg.hasArray()) {
                Packet packet = DhcpV4Packet.newPacket(msg.array(), msg.arrayOffset() + ProtocolUtils.DHCP_PACKET_OFFSET,
                        msg.readableBytes() - ProtocolUtils.DHCP_PACKET_OFFSET);
                out.add(packet);
            } else {
                byte[] data = new byte[msg.readableBytes() - ProtocolUtils.DHCP_PACKET_OFFSET];
                msg.skipBytes(ProtocolUtils.DHCP_PACKET_OFFSET);
                msg.readBytes(data, 0, data.length);
                Packet packet = DhcpV4Packet.newPacket(data, 0, data.length);
                out.add(packet);
            }

        } else if (ProtocolUtils.isIpv4Packet(msg)) {
            // MessageToMessageDecoder releases msg once decode returns, so the slice is retained
            // to keep the IPv4 bytes alive for the next handler.
            out.add(msg.retainedSlice(ProtocolUtils.IPV4_PACKET_OFFSET, msg.readableBytes() - ProtocolUtils.IPV4_PACKET_OFFSET));

        } else {
            Log.d(TAG, "neither arp nor ipv4 packet, drop it!");

        }
    }

}
