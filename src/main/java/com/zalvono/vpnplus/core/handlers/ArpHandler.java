/*
 * Answers ARP requests for the tap interface's IP and learns MAC addresses from ARP replies,
 * working on ArpPacket messages already decoded in the Netty pipeline. It writes replies without
 * flushing and leaves the flush to channelReadComplete. Received replies fill
 * TapInterface.arpTable and fire ARP_REPLY_RECV_EVENT. An ArpRequestSendEvent makes the handler
 * broadcast a request. Outbound frames are raw Ethernet bytes wrapped in a one-element list.
 */
package com.zalvono.vpnplus.core.handlers;

import android.util.Log;

import com.zalvono.vpnplus.core.TapInterface;
import com.zalvono.vpnplus.core.events.ArpRequestSendEvent;
import com.zalvono.vpnplus.core.events.TunnelEvent;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import org.pcap4j.packet.AbstractPacket;
import org.pcap4j.packet.ArpPacket;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.namednumber.ArpHardwareType;
import org.pcap4j.packet.namednumber.ArpOperation;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.util.ByteArrays;
import org.pcap4j.util.MacAddress;

public class ArpHandler extends SimpleChannelInboundHandler<ArpPacket> {
    private static final String TAG = "ArpHandler";

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ArpPacket msg) throws Exception {
        // Only packets whose target protocol address is TapInterface.interfaceIp are handled; any
        // other ARP packet is dropped here and not passed on.
        if (isArpRequestPacket(msg)) {
            AbstractPacket.AbstractBuilder arpPacketBuilder = getArpReplyBuilder(msg);
            // The reply goes back to the requester's hardware address from the ARP header. The
            // empty pad keeps the frame at the 14-byte Ethernet header plus the 28-byte ARP body.
            EthernetPacket ethernetPacket = new EthernetPacket.Builder().srcAddr(TapInterface.macAddress)
                    .dstAddr(msg.getHeader().getSrcHardwareAddr())
                    .type(EtherType.ARP)
                    .payloadBuilder(arpPacketBuilder)
                    .pad(new byte[0])
                    .build();

            ByteBuf out = ctx.alloc().buffer();
            out.writeBytes(ethernetPacket.getRawData());
            // The downstream writer takes a List of ByteBuf, not a bare buffer. A failed write is
            // only logged, so a lost reply is not retried.
            ctx.write(Collections.singletonList(out)).addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    if (!future.isSuccess()) {
                        Log.d(TAG, "send ArpReplyPacket packet failed " + future.cause());
                    }
                }
            });
        } else if (isArpReplyPacket(msg)) {
            InetAddress srcAddr = msg.getHeader().getSrcProtocolAddr();
            MacAddress srcMac = msg.getHeader().getSrcHardwareAddr();
            // Stores the sender's MAC under its IPv4 address before the event fires, so any
            // handler reacting to ARP_REPLY_RECV_EVENT already sees the entry.
            TapInterface.arpTable.put(srcAddr, srcMac);

            Log.d(TAG, "ArpReplyPacket received " + TapInterface.arpTable.toString());
            // Firing on the pipeline, not the context, starts the event at the head, so every
            // inbound handler, this one included, receives it.
            ctx.pipeline().fireUserEventTriggered(TunnelEvent.ARP_REPLY_RECV_EVENT);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Sends replies queued by write in channelRead0 once per read batch instead of once per
        // packet.
        ctx.flush();
        super.channelReadComplete(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof ArpRequestSendEvent){
            Log.d(TAG, "ArpHandler userEventTriggered ArpRequestSendEvent");

            InetAddress dstIp = ((ArpRequestSendEvent)evt).getDstIp();
            AbstractPacket.AbstractBuilder arpPacketBuilder = getArpRequestBuilder(dstIp);
            // The target MAC is unknown, so the request goes to the Ethernet broadcast address.
            // writeAndFlush is needed because no read batch follows to flush it.
            EthernetPacket ethernetPacket = new EthernetPacket.Builder().srcAddr(TapInterface.macAddress)
                    .dstAddr(MacAddress.ETHER_BROADCAST_ADDRESS)
                    .type(EtherType.ARP)
                    .payloadBuilder(arpPacketBuilder)
                    .pad(new byte[0])
                    .build();

            ByteBuf out = ctx.alloc().buffer();
            out.writeBytes(ethernetPacket.getRawData());

            ctx.writeAndFlush(Collections.singletonList(out)).addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    if (!future.isSuccess()) {
                        Log.d(TAG, "send ArpRequestPacket packet failed " + future.cause());
                    }
                }
            });
        }
        // Every event, ArpRequestSendEvent included, still goes on to the next handler.
        super.userEventTriggered(ctx,evt);
    }

    /**
     * Both predicates require the operation and a target IP equal to the interface address; a
     * request for any other IP yields false.
     */
    private boolean isArpRequestPacket(ArpPacket packet) {
        ArpPacket.ArpHeader header = packet.getHeader();
        if (ArpOperation.REQUEST == header.getOperation()
                && header.getDstProtocolAddr().equals(TapInterface.interfaceIp)) {
            return true;
        }
        return false;
    }

    private boolean isArpReplyPacket(ArpPacket packet){
        ArpPacket.ArpHeader header = packet.getHeader();
        if (ArpOperation.REPLY == header.getOperation()
                && header.getDstProtocolAddr().equals(TapInterface.interfaceIp)) {
            return true;
        }
        return false;
    }

    private AbstractPacket.AbstractBuilder getArpRequestBuilder(InetAddress dstAddr) {
        return new ArpPacket.Builder()
                .hardwareType(ArpHardwareType.ETHERNET)
                .protocolType(EtherType.IPV4)
                .hardwareAddrLength((byte) MacAddress.SIZE_IN_BYTES)
                .protocolAddrLength((byte) ByteArrays.INET4_ADDRESS_SIZE_IN_BYTES)
                .operation(ArpOperation.REQUEST)
                .srcHardwareAddr(TapInterface.macAddress)
                .srcProtocolAddr(TapInterface.interfaceIp)
                .dstHardwareAddr(MacAddress.getByName("00:00:00:00:00:00"))
                .dstProtocolAddr(dstAddr);
    }

    private AbstractPacket.AbstractBuilder getArpReplyBuilder(ArpPacket packet) throws UnknownHostException {
        return new ArpPacket.Builder()
                .hardwareType(ArpHardwareType.ETHERNET)
                .protocolType(EtherType.IPV4)
                .hardwareAddrLength((byte) MacAddress.SIZE_IN_BYTES)
                .protocolAddrLength((byte) ByteArrays.INET4_ADDRESS_SIZE_IN_BYTES)
                .operation(ArpOperation.REPLY)
                .srcHardwareAddr(TapInterface.macAddress)
                .srcProtocolAddr(TapInterface.interfaceIp)
                .dstHardwareAddr(packet.getHeader().getSrcHardwareAddr())
                .dstProtocolAddr(packet.getHeader().getSrcProtocolAddr());
    }
}
