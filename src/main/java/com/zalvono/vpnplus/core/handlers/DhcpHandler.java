/*
 * Runs a DHCPv4 client inside a Netty pipeline, building each Ethernet/IPv4/UDP frame with pcap4j
 * and writing it as a single-element list holding one ByteBuf. A DHCP_START_EVENT sends a
 * DISCOVER. An OFFER carrying this interface's MAC is answered with a broadcast REQUEST. An ACK
 * stores address, mask, DNS servers, gateway and lease time in TapInterface's static fields, arms
 * three lease timers, and fires DHCP_COMPLETE_EVENT and an ARP request for the gateway. The timers
 * run on a single-thread scheduler made in handlerAdded and send a unicast renew, then a broadcast
 * rebind, and finally clear the IP info and start over with a DISCOVER. Unicast release and renew
 * frames need the gateway's MAC from TapInterface.arpTable and throw until it holds an entry for
 * gatewayIp.
 */
package com.zalvono.vpnplus.core.handlers;

import android.util.Log;

import com.zalvono.vpnplus.core.TapInterface;
import com.zalvono.vpnplus.core.Utils;
import com.zalvono.vpnplus.core.dhcp.DhcpV4BootFilename;
import com.zalvono.vpnplus.core.dhcp.DhcpV4ClientHardwareAddress;
import com.zalvono.vpnplus.core.dhcp.DhcpV4EndOfListOption;
import com.zalvono.vpnplus.core.dhcp.DhcpV4Flags;
import com.zalvono.vpnplus.core.dhcp.DhcpV4GeneralOption;
import com.zalvono.vpnplus.core.dhcp.DhcpV4HardwareType;
import com.zalvono.vpnplus.core.dhcp.DhcpV4OperationCode;
import com.zalvono.vpnplus.core.dhcp.DhcpV4OptionMessageType;
import com.zalvono.vpnplus.core.dhcp.DhcpV4OptionType;
import com.zalvono.vpnplus.core.dhcp.DhcpV4Packet;
import com.zalvono.vpnplus.core.dhcp.DhcpV4ServerHostname;
import com.zalvono.vpnplus.core.events.ArpRequestSendEvent;
import com.zalvono.vpnplus.core.events.TunnelEvent;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.IpV4Rfc1349Tos;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.IpVersion;
import org.pcap4j.packet.namednumber.UdpPort;
import org.pcap4j.util.ByteArrays;
import org.pcap4j.util.MacAddress;

/**
 * Keeps only timer state per instance; every address, MAC and lease value is read from or written
 * to TapInterface's static fields, so all instances share them.
 */
public class DhcpHandler extends SimpleChannelInboundHandler<DhcpV4Packet> {
    private static final String TAG = "DhcpHandler";
    /**
     * A single thread, so the renew, rebind and reassert tasks never run at the same time as each
     * other; they do run off the channel's event loop.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Built once in handlerAdded and reused for every schedule; each captures the handler's
     * context for its writes.
     */
    private RenewTask renewTask;
    private RebindTask rebindTask;
    private ReassertTask reassertTask;
    /**
     * Futures from the latest schedule, null until the first ACK; cancelRenewTasks uses them so a
     * later ACK replaces the timers instead of adding more.
     */
    private ScheduledFuture<?> renewFuture;
    private ScheduledFuture<?> rebindFuture;
    private ScheduledFuture<?> reassertFuture;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DhcpV4Packet dhcpV4Packet) throws Exception {
        if (isDhcpOfferPacket(dhcpV4Packet)) {
            // The offered yiaddr becomes the requested address. The offer's server-identifier
            // option, or its siaddr header field when it has none, becomes both the request's
            // siaddr and its server identifier.
            EthernetPacket ethernetPacket = getDhcpRequestPacket(dhcpV4Packet.getHeader().getYourIpAddr(), getServerIdentifier(dhcpV4Packet));
            // The buffer comes from the channel's allocator and is handed over to the write, which
            // takes ownership of it.
            ByteBuf ethernetPacketBuf = ctx.alloc().buffer();
            ethernetPacketBuf.writeBytes(ethernetPacket.getRawData());
            // ctx.writeAndFlush starts at this handler and moves toward the head, so outbound
            // handlers placed after this one are skipped.
            ctx.writeAndFlush(Collections.singletonList(ethernetPacketBuf));
        } else if (isDhcpAckPacket(dhcpV4Packet)) {
            // Must run before scheduleRenewTasks, which reads ipLeaseTime, and before the ARP
            // event, which reads gatewayIp. If it throws, neither the timers nor the events below
            // happen.
            setIpInfoByDhcpAck(dhcpV4Packet);
            scheduleRenewTasks();
            Log.d(TAG, "DHCP finish!!");
            ctx.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_COMPLETE_EVENT);
            // The gateway address is taken now; an ACK without a routers option leaves whatever
            // gatewayIp held before.
            ctx.pipeline().fireUserEventTriggered(ArpRequestSendEvent.newEvent(TapInterface.gatewayIp));
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof TunnelEvent) {
            if (evt == TunnelEvent.DHCP_START_EVENT) {
                EthernetPacket ethernetPacket = getDhcpDiscoverPacket();
                ByteBuf ethernetPacketBuf = ctx.alloc().buffer();
                ethernetPacketBuf.writeBytes(ethernetPacket.getRawData());
                // Unlike the other sends, this goes through ctx.channel() and so passes every
                // outbound handler from the tail of the pipeline.
                ctx.channel().writeAndFlush(Collections.singletonList(ethernetPacketBuf));
            } else if (evt == TunnelEvent.DHCP_RELEASE_SEND_EVENT) {
                // Release needs a bound address and the gateway's MAC. When either is missing, the
                // catch still fires DHCP_RELEASE_COMPLETE_EVENT so the release sequence ends
                // either way.
                try {
                    EthernetPacket ethernetPacket = getDhcpReleasePacket();
                    ByteBuf ethernetPacketBuf = ctx.alloc().buffer();
                    ethernetPacketBuf.writeBytes(ethernetPacket.getRawData());
                    // The listener does not check future.isSuccess(), so completion fires after a
                    // failed write as well as a successful one.
                    ctx.writeAndFlush(Collections.singletonList(ethernetPacketBuf)).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            future.channel().pipeline().fireUserEventTriggered(TunnelEvent.DHCP_RELEASE_COMPLETE_EVENT);
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage());
                    ctx.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_RELEASE_COMPLETE_EVENT);
                }
            }
        }
        // Every event, including the ones handled above, is passed on to the next handler.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        renewTask = new RenewTask(ctx);
        rebindTask = new RebindTask(ctx);
        reassertTask = new ReassertTask(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        // shutdownNow drops pending timers and interrupts a running task. The scheduler is not
        // recreated here, so any later scheduling needs another handlerAdded.
        scheduler.shutdownNow();
    }

    private boolean isDhcpOfferPacket(DhcpV4Packet dhcpV4Packet) {
        // A reply counts only if its chaddr equals this interface's MAC, so replies meant for
        // other clients on the segment are ignored.
        boolean isIdMatch = dhcpV4Packet.getHeader().getClientHardwareAddr().equals(DhcpV4ClientHardwareAddress.getByMacAddress(TapInterface.macAddress));
        if (!isIdMatch) return false;
        // The first message-type option decides the answer. Its value must match the OFFER code
        // byte for byte, so a value of a different length fails. A packet with no message-type
        // option returns false.
        for (DhcpV4Packet.DhcpV4Option option : dhcpV4Packet.getHeader().getOptions()) {
            if (option.getType().equals(DhcpV4OptionType.MESSAGE_TYPE)) {
                DhcpV4GeneralOption dhcpV4GeneralOption = (DhcpV4GeneralOption) option;
                byte[] expectedValue = ByteArrays.toByteArray(DhcpV4OptionMessageType.OFFER.value());
                return Arrays.equals(dhcpV4GeneralOption.getValue(), expectedValue);
            }
        }
        return false;
    }

    private boolean isDhcpAckPacket(DhcpV4Packet dhcpV4Packet) {
        // Same test as isDhcpOfferPacket, but against the ACK code.
        boolean isIdMatch = dhcpV4Packet.getHeader().getClientHardwareAddr().equals(DhcpV4ClientHardwareAddress.getByMacAddress(TapInterface.macAddress));
        if (!isIdMatch) return false;
        for (DhcpV4Packet.DhcpV4Option option : dhcpV4Packet.getHeader().getOptions()) {
            if (option.getType().equals(DhcpV4OptionType.MESSAGE_TYPE)) {
                DhcpV4GeneralOption dhcpV4GeneralOption = (DhcpV4GeneralOption) option;
                byte[] expectedValue = ByteArrays.toByteArray(DhcpV4OptionMessageType.ACK.value());
                return Arrays.equals(dhcpV4GeneralOption.getValue(), expectedValue);
            }
        }
        return false;
    }

    /**
     * Returns the first server-identifier option. InetAddress.getByAddress accepts only 4 or 16
     * bytes and throws UnknownHostException for any other length. Without that option, siaddr is
     * used.
     */
    private InetAddress getServerIdentifier(DhcpV4Packet dhcpV4Packet) throws UnknownHostException {
        for (DhcpV4Packet.DhcpV4Option option : dhcpV4Packet.getHeader().getOptions()) {
            if (option.getType().equals(DhcpV4OptionType.SERVER_IDENTIFIER)) {
                return InetAddress.getByAddress(((DhcpV4GeneralOption) option).getValue());
            }
        }
        return dhcpV4Packet.getHeader().getServerIpAddr();
    }

    private void setIpInfoByDhcpAck(DhcpV4Packet dhcpV4Packet) throws UnknownHostException {
        // The yiaddr is stored before any option is read, so a throw while the options are parsed
        // leaves the new address paired with the old mask, gateway and DNS values.
        TapInterface.interfaceIp = dhcpV4Packet.getHeader().getYourIpAddr();
        // Options are applied in packet order, so when an option repeats, the last one wins. For
        // DNS, each occurrence clears the list first.
        for (DhcpV4Packet.DhcpV4Option option : dhcpV4Packet.getHeader().getOptions()) {
            if (option.getType().equals(DhcpV4OptionType.SUBNET_MASK)) {
                // getByAddress takes 4 or 16 bytes. A 16-byte value yields an IPv6 address, and
                // any other length throws.
                TapInterface.interfaceNetmask = InetAddress.getByAddress(((DhcpV4GeneralOption) option).getValue());
            } else if (option.getType().equals(DhcpV4OptionType.DOMAIN_NAME_SERVERS)) {
                byte[] values = ((DhcpV4GeneralOption) option).getValue();
                // The servers replace those of an earlier ACK. Each 4-byte group is one server
                // appended to dnsIpList; an 8-byte value adds two servers.
                TapInterface.dnsIpList.clear();
                for (int i = 0; i < values.length; i += 4) {
                    // copyOfRange pads with zeros past the end. A 6-byte value therefore gives a
                    // second server built from its last 2 bytes followed by two zero bytes.
                    InetAddress dnsInetAddr = InetAddress.getByAddress(Arrays.copyOfRange(values, i, i + 4));
                    TapInterface.dnsIpList.add(dnsInetAddr);
                }
            } else if (option.getType().equals(DhcpV4OptionType.ROUTERS)) {
                // A routers option listing two gateways is 8 bytes, so getByAddress throws
                // UnknownHostException, and the options after it are not applied.
                TapInterface.gatewayIp = InetAddress.getByAddress(((DhcpV4GeneralOption) option).getValue());
            } else if (option.getType().equals(DhcpV4OptionType.LEASE_TIME)) {
                // Reads the first four option bytes as a big-endian int, which the timers read as
                // unsigned. An option shorter than four bytes throws BufferUnderflowException.
                // If the ACK carries no lease option, the earlier value is kept.
                TapInterface.ipLeaseTime = ByteBuffer.wrap(((DhcpV4GeneralOption) option).getValue()).getInt();
            }
        }
    }

    private void scheduleRenewTasks() {
        // Cancelling first makes a repeated ACK, such as one answering a renew, restart all three
        // timers from now.
        cancelRenewTasks();
        // Timers run at 50%, 87.5% and 100% of the lease in seconds, truncated to whole seconds.
        // For a 3600 s lease that is 1800 s, 3150 s and 3600 s; for a 7 s lease it is 3 s, 6 s and
        // 7 s. A lease of 0 runs all three at once. The lease is unsigned, so the infinite lease
        // 0xFFFFFFFF waits some 136 years.
        long leaseTime = Integer.toUnsignedLong(TapInterface.ipLeaseTime);
        renewFuture = scheduler.schedule(renewTask, (long) (0.5 * leaseTime), TimeUnit.SECONDS);
        rebindFuture = scheduler.schedule(rebindTask, (long) (0.875 * leaseTime), TimeUnit.SECONDS);
        reassertFuture = scheduler.schedule(reassertTask, leaseTime, TimeUnit.SECONDS);
    }

    private void cancelRenewTasks() {
        // cancel(true) interrupts a task that is running and is a no-op on a finished future; the
        // fields are never reset to null.
        if (renewFuture != null) renewFuture.cancel(true);
        if (rebindFuture != null) rebindFuture.cancel(true);
        if (reassertFuture != null) reassertFuture.cancel(true);
    }

    private EthernetPacket getDhcpDiscoverPacket() throws UnknownHostException {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = getDhcpDiscoverOptions();
        // A numeric literal is parsed by getByName without a DNS lookup.
        DhcpV4Packet.Builder dhcpV4Builder = fillDhcpHeader(InetAddress.getByName("0.0.0.0"), InetAddress.getByName("0.0.0.0"), dhcpV4Options);
        UdpPacket.Builder udpBuilder = fillUdpHeader(dhcpV4Builder);
        IpV4Packet.Builder ipBuilder = fillBroadcastIpHeader(udpBuilder);
        EthernetPacket.Builder ethernetBuilder = fillBroadcastEthernetHeader(ipBuilder);
        return ethernetBuilder.build();
    }

    /**
     * ciaddr stays zero because the offered address is not yet bound. The choice travels in the
     * requested-address and server-identifier options, and the broadcast lets every server see
     * which offer was taken.
     */
    private EthernetPacket getDhcpRequestPacket(InetAddress requestedAddr, InetAddress dhcpServerAddr) throws UnknownHostException {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = getDhcpRequestOptions(requestedAddr, dhcpServerAddr);
        DhcpV4Packet.Builder dhcpV4Builder = fillDhcpHeader(InetAddress.getByName("0.0.0.0"), dhcpServerAddr, dhcpV4Options);
        UdpPacket.Builder udpBuilder = fillUdpHeader(dhcpV4Builder);
        IpV4Packet.Builder ipBuilder = fillBroadcastIpHeader(udpBuilder);
        EthernetPacket.Builder ethernetBuilder = fillBroadcastEthernetHeader(ipBuilder);
        return ethernetBuilder.build();
    }

    /**
     * Unicast from the bound address to gatewayIp at the gateway's ARP-learned MAC. The
     * server-identifier option carries gatewayIp, not the server identifier from the offer.
     */
    private EthernetPacket getDhcpReleasePacket() throws UnknownHostException {
        InetAddress clientAddr = TapInterface.interfaceIp;
        InetAddress gatewayAddr = TapInterface.gatewayIp;
        // These NullPointerExceptions are caught in userEventTriggered, which then still reports
        // the release as complete.
        if (clientAddr == null)
            throw new NullPointerException("Fail to generate DHCP release packet due to lack of client ip address");
        MacAddress gatewayMacAddr = TapInterface.arpTable.get(TapInterface.gatewayIp);
        if (gatewayMacAddr == null)
            throw new NullPointerException("Fail to generate DHCP release packet due to lack of server's mac address");

        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = getDhcpReleaseOptions(gatewayAddr);
        DhcpV4Packet.Builder dhcpV4Builder = fillDhcpHeader(clientAddr, InetAddress.getByName("0.0.0.0"), dhcpV4Options);
        UdpPacket.Builder udpBuilder = fillUdpHeader(dhcpV4Builder);
        IpV4Packet.Builder ipBuilder = fillIpHeader(clientAddr, gatewayAddr, udpBuilder);
        EthernetPacket.Builder ethernetBuilder = fillEthernetHeader(TapInterface.macAddress, gatewayMacAddr, ipBuilder);
        return ethernetBuilder.build();
    }

    /**
     * Renewing form of REQUEST: ciaddr holds the bound address, and the options carry no requested
     * address or server identifier. It goes unicast to the gateway, and RenewTask catches the
     * throws below.
     */
    private EthernetPacket getDhcpRenewPacket() throws UnknownHostException {
        InetAddress clientAddr = TapInterface.interfaceIp;
        InetAddress gatewayAddr = TapInterface.gatewayIp;
        if (clientAddr == null)
            throw new NullPointerException("Fail to generate DHCP renew packet due to lack of client ip address");
        MacAddress gatewayMacAddr = TapInterface.arpTable.get(TapInterface.gatewayIp);
        if (gatewayMacAddr == null)
            throw new NullPointerException("Fail to generate DHCP renew packet due to lack of server's mac address");

        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = getDhcpRenewOptions();
        DhcpV4Packet.Builder dhcpV4Builder = fillDhcpHeader(clientAddr, InetAddress.getByName("0.0.0.0"), dhcpV4Options);
        UdpPacket.Builder udpBuilder = fillUdpHeader(dhcpV4Builder);
        IpV4Packet.Builder ipBuilder = fillIpHeader(clientAddr, gatewayAddr, udpBuilder);
        EthernetPacket.Builder ethernetBuilder = fillEthernetHeader(TapInterface.macAddress, gatewayMacAddr, ipBuilder);
        return ethernetBuilder.build();
    }

    private EthernetPacket getDhcpRebindPacket() throws UnknownHostException {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = getDhcpRenewOptions();
        DhcpV4Packet.Builder dhcpV4Builder = fillDhcpHeader(TapInterface.interfaceIp, InetAddress.getByName("0.0.0.0"), dhcpV4Options);
        UdpPacket.Builder udpBuilder = fillUdpHeader(dhcpV4Builder);
        IpV4Packet.Builder ipBuilder = fillBroadcastIpHeader(udpBuilder);
        EthernetPacket.Builder ethernetBuilder = fillBroadcastEthernetHeader(ipBuilder);
        return ethernetBuilder.build();
    }

    /**
     * Options for a DISCOVER: the message type and a parameter request for subnet mask, routers,
     * DNS servers and domain name.
     */
    private List<DhcpV4Packet.DhcpV4Option> getDhcpDiscoverOptions() {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = new ArrayList<>();

        DhcpV4GeneralOption.Builder dhcpV4OptMessageBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptMessageType = DhcpV4OptionType.MESSAGE_TYPE;
        byte typeCode = (byte) DhcpV4OptionMessageType.DISCOVER.value();
        DhcpV4GeneralOption messageTypeOption = dhcpV4OptMessageBuilder.type(dhcpV4OptMessageType).value(ByteArrays.toByteArray(typeCode)).build();
        dhcpV4Options.add(messageTypeOption);

        DhcpV4GeneralOption.Builder dhcpV4OptParameterBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptParameterRequestType = DhcpV4OptionType.PARAMETER_REQUEST_LIST;
        byte[] optionRequested = new byte[]{
                (byte) DhcpV4OptionType.SUBNET_MASK.value(),
                (byte) DhcpV4OptionType.ROUTERS.value(),
                (byte) DhcpV4OptionType.DOMAIN_NAME_SERVERS.value(),
                (byte) DhcpV4OptionType.DOMAIN_NAME.value()
        };
        DhcpV4GeneralOption parameterOption = dhcpV4OptParameterBuilder.type(dhcpV4OptParameterRequestType).value(optionRequested).build();
        dhcpV4Options.add(parameterOption);

        // The end option closes the list, so anything added after it would follow the terminator.
        dhcpV4Options.add(DhcpV4EndOfListOption.getInstance());
        return dhcpV4Options;
    }

    /**
     * Options for the REQUEST that answers an offer; both addresses are written as their raw
     * bytes, 4 for IPv4.
     */
    private List<DhcpV4Packet.DhcpV4Option> getDhcpRequestOptions(InetAddress reqAddr, InetAddress dhcpV4Addr) {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = new ArrayList<>();

        DhcpV4GeneralOption.Builder dhcpV4OptMessageBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptMessageType = DhcpV4OptionType.MESSAGE_TYPE;
        byte typeCode = (byte) DhcpV4OptionMessageType.REQUEST.value();
        DhcpV4GeneralOption messageTypeOption = dhcpV4OptMessageBuilder.type(dhcpV4OptMessageType).value(ByteArrays.toByteArray(typeCode)).build();
        dhcpV4Options.add(messageTypeOption);

        DhcpV4GeneralOption.Builder dhcpV4OptHostNameBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptHostNameType = DhcpV4OptionType.HOST_NAME;
        // getBytes uses the platform's default charset.
        byte[] hostName = Utils.getHostName("").getBytes();
        DhcpV4GeneralOption hostNameOption = dhcpV4OptHostNameBuilder.type(dhcpV4OptHostNameType).value(hostName).build();
        dhcpV4Options.add(hostNameOption);

        DhcpV4GeneralOption.Builder dhcpV4OptRequestBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptRequestType = DhcpV4OptionType.REQUESTED_ADDRESS;
        DhcpV4GeneralOption requestOption = dhcpV4OptRequestBuilder.type(dhcpV4OptRequestType).value(reqAddr.getAddress()).build();
        dhcpV4Options.add(requestOption);

        DhcpV4GeneralOption.Builder dhcpV4OptDhcpBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptDhcpType = DhcpV4OptionType.SERVER_IDENTIFIER;
        DhcpV4GeneralOption dhcpOption = dhcpV4OptDhcpBuilder.type(dhcpV4OptDhcpType).value(dhcpV4Addr.getAddress()).build();
        dhcpV4Options.add(dhcpOption);

        DhcpV4GeneralOption.Builder dhcpV4OptParameterBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptParameterRequestType = DhcpV4OptionType.PARAMETER_REQUEST_LIST;
        byte[] optionRequested = new byte[]{
                (byte) DhcpV4OptionType.SUBNET_MASK.value(),
                (byte) DhcpV4OptionType.ROUTERS.value(),
                (byte) DhcpV4OptionType.DOMAIN_NAME_SERVERS.value(),
                (byte) DhcpV4OptionType.DOMAIN_NAME.value()
        };
        DhcpV4GeneralOption parameterOption = dhcpV4OptParameterBuilder.type(dhcpV4OptParameterRequestType).value(optionRequested).build();
        dhcpV4Options.add(parameterOption);

        dhcpV4Options.add(DhcpV4EndOfListOption.getInstance());
        return dhcpV4Options;
    }

    /**
     * A RELEASE names the server it returns the lease to, through the server-identifier option.
     */
    private List<DhcpV4Packet.DhcpV4Option> getDhcpReleaseOptions(InetAddress dhcpServerAddr) {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = new ArrayList<>();

        DhcpV4GeneralOption.Builder dhcpV4OptMessageBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptMessageType = DhcpV4OptionType.MESSAGE_TYPE;
        byte typeCode = (byte) DhcpV4OptionMessageType.RELEASE.value();
        DhcpV4GeneralOption messageTypeOption = dhcpV4OptMessageBuilder.type(dhcpV4OptMessageType).value(ByteArrays.toByteArray(typeCode)).build();
        dhcpV4Options.add(messageTypeOption);

        DhcpV4GeneralOption.Builder dhcpV4OptHostNameBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptHostNameType = DhcpV4OptionType.HOST_NAME;
        byte[] hostName = Utils.getHostName("").getBytes();
        DhcpV4GeneralOption hostNameOption = dhcpV4OptHostNameBuilder.type(dhcpV4OptHostNameType).value(hostName).build();
        dhcpV4Options.add(hostNameOption);

        DhcpV4GeneralOption.Builder dhcpV4OptDhcpBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptDhcpType = DhcpV4OptionType.SERVER_IDENTIFIER;
        DhcpV4GeneralOption dhcpOption = dhcpV4OptDhcpBuilder.type(dhcpV4OptDhcpType).value(dhcpServerAddr.getAddress()).build();
        dhcpV4Options.add(dhcpOption);

        dhcpV4Options.add(DhcpV4EndOfListOption.getInstance());
        return dhcpV4Options;
    }

    /**
     * Shared by renew and rebind: REQUEST with host name and parameter list but no
     * requested-address or server-identifier option.
     */
    private List<DhcpV4Packet.DhcpV4Option> getDhcpRenewOptions() {
        List<DhcpV4Packet.DhcpV4Option> dhcpV4Options = new ArrayList<>();

        DhcpV4GeneralOption.Builder dhcpV4OptMessageBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptMessageType = DhcpV4OptionType.MESSAGE_TYPE;
        byte typeCode = (byte) DhcpV4OptionMessageType.REQUEST.value();
        DhcpV4GeneralOption messageTypeOption = dhcpV4OptMessageBuilder.type(dhcpV4OptMessageType).value(ByteArrays.toByteArray(typeCode)).build();
        dhcpV4Options.add(messageTypeOption);

        DhcpV4GeneralOption.Builder dhcpV4OptHostNameBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptHostNameType = DhcpV4OptionType.HOST_NAME;
        byte[] hostName = Utils.getHostName("").getBytes();
        DhcpV4GeneralOption hostNameOption = dhcpV4OptHostNameBuilder.type(dhcpV4OptHostNameType).value(hostName).build();
        dhcpV4Options.add(hostNameOption);

        DhcpV4GeneralOption.Builder dhcpV4OptParameterBuilder = new DhcpV4GeneralOption.Builder();
        DhcpV4OptionType dhcpV4OptParameterRequestType = DhcpV4OptionType.PARAMETER_REQUEST_LIST;
        byte[] optionRequested = new byte[]{
                (byte) DhcpV4OptionType.SUBNET_MASK.value(),
                (byte) DhcpV4OptionType.ROUTERS.value(),
                (byte) DhcpV4OptionType.DOMAIN_NAME_SERVERS.value(),
                (byte) DhcpV4OptionType.DOMAIN_NAME.value()
        };
        DhcpV4GeneralOption parameterOption = dhcpV4OptParameterBuilder.type(dhcpV4OptParameterRequestType).value(optionRequested).build();
        dhcpV4Options.add(parameterOption);

        dhcpV4Options.add(DhcpV4EndOfListOption.getInstance());
        return dhcpV4Options;
    }

    /**
     * Sets BOOTREQUEST, Ethernet, a 6-byte hardware length and flags 0, so the broadcast bit is
     * clear. The dstAddr argument fills siaddr, while yiaddr and giaddr are zero. chaddr is always
     * this interface's MAC.
     */
    private DhcpV4Packet.Builder fillDhcpHeader(InetAddress clientAddr, InetAddress dstAddr, List<DhcpV4Packet.DhcpV4Option> options) throws UnknownHostException {
        return new DhcpV4Packet.Builder()
                .operationCode(DhcpV4OperationCode.BOOTREQUEST)
                .hardwareType(DhcpV4HardwareType.ETHERNET)
                .hardwareAddrLength((byte) MacAddress.SIZE_IN_BYTES)
                .flags(DhcpV4Flags.newInstance((short) 0))
                .clientIpAddr(clientAddr)
                .yourIpAddr(InetAddress.getByName("0.0.0.0"))
                .serverIpAddr(dstAddr)
                .gatewayIpAddr(InetAddress.getByName("0.0.0.0"))
                .clientHardwareAddr(DhcpV4ClientHardwareAddress.getByMacAddress(TapInterface.macAddress))
                .options(options)
                .serverHostname(DhcpV4ServerHostname.EMPTY_DHCP_V4_SERVER_HOSTNAME)
                .bootFilename(DhcpV4BootFilename.EMPTY_DHCP_V4_BOOT_FILENAME);
    }

    /**
     * Client port 68 to server port 67, with the UDP length computed when the frame is built.
     */
    private UdpPacket.Builder fillUdpHeader(Packet.Builder dhcpV4Builder) {
        return new UdpPacket.Builder()
                .dstPort(UdpPort.BOOTPS)
                .srcPort(UdpPort.BOOTPC)
                .correctLengthAtBuild(true)
                .payloadBuilder(dhcpV4Builder);
    }

    /**
     * Limited broadcast from the unspecified address, used while the client has no address or does
     * not rely on one.
     */
    private IpV4Packet.Builder fillBroadcastIpHeader(Packet.Builder udpPacketBuilder) throws UnknownHostException {
        return fillIpHeader(InetAddress.getByName("0.0.0.0"), InetAddress.getByName("255.255.255.255"), udpPacketBuilder);
    }

    /**
     * ihl 5 means a 20-byte header without options. (short) 0xFFFFFFFF keeps the low 16 bits,
     * giving identification 0xFFFF, and 0x80 gives a TTL of 128. The checksum and total length are
     * computed at build. The casts throw ClassCastException for IPv6 addresses.
     */
    private IpV4Packet.Builder fillIpHeader(InetAddress srcAddr, InetAddress dstAddr, Packet.Builder udpPacketBuilder) {
        return new IpV4Packet.Builder()
                .version(IpVersion.IPV4)
                .ihl((byte) 5)
                .tos(IpV4Rfc1349Tos.newInstance((byte) 0))
                .identification((short) 0xFFFFFFFF)
                .reservedFlag(false)
                .dontFragmentFlag(false)
                .moreFragmentFlag(false)
                .fragmentOffset((short) 0)
                .ttl((byte) 0x80)
                .protocol(IpNumber.UDP)
                .correctChecksumAtBuild(true)
                .correctLengthAtBuild(true)
                .srcAddr((Inet4Address) srcAddr)
                .dstAddr((Inet4Address) dstAddr)
                .payloadBuilder(udpPacketBuilder);
    }

    /**
     * Source is this interface's MAC and destination is ff:ff:ff:ff:ff:ff.
     */
    private EthernetPacket.Builder fillBroadcastEthernetHeader(Packet.Builder ipV4PacketBuilder) {
        return fillEthernetHeader(TapInterface.macAddress, MacAddress.ETHER_BROADCAST_ADDRESS, ipV4PacketBuilder);
    }

    /**
     * paddingAtBuild pads a frame shorter than the Ethernet minimum when it is built.
     */
    private EthernetPacket.Builder fillEthernetHeader(MacAddress srcAddress, MacAddress dstAddress, Packet.Builder ipV4PacketBuilder) {
        return new EthernetPacket.Builder()
                .dstAddr(dstAddress)
                .srcAddr(srcAddress)
                .type(EtherType.IPV4)
                .payloadBuilder(ipV4PacketBuilder)
                .paddingAtBuild(true);
    }

    /**
     * Fires at half the lease and sends a unicast renew. A missing address or gateway MAC is
     * printed and the attempt is dropped, and the log line below runs even when nothing was sent.
     */
    private class RenewTask implements Runnable {
        private ChannelHandlerContext ctx;

        public RenewTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            try {
                EthernetPacket ethernetPacket = getDhcpRenewPacket();
                ByteBuf ethernetPacketBuf = ctx.alloc().buffer();
                ethernetPacketBuf.writeBytes(ethernetPacket.getRawData());
                ctx.writeAndFlush(Collections.singletonList(ethernetPacketBuf));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "send DHCP renew packet");
        }
    }

    /**
     * Fires at 87.5% of the lease and sends a broadcast REQUEST, which needs no ARP entry. It is
     * not cancelled by a successful renew unless an ACK arrives to reschedule.
     */
    private class RebindTask implements Runnable {
        private ChannelHandlerContext ctx;

        public RebindTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            try {
                EthernetPacket ethernetPacket = getDhcpRebindPacket();
                ByteBuf ethernetPacketBuf = ctx.alloc().buffer();
                ethernetPacketBuf.writeBytes(ethernetPacket.getRawData());
                ctx.writeAndFlush(Collections.singletonList(ethernetPacketBuf));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "send DHCP rebind packet");
        }
    }

    /**
     * Fires when the lease runs out. It announces the loss, clears the IP info and sends a fresh
     * DISCOVER, and the ACK that follows arms new timers.
     */
    private class ReassertTask implements Runnable {
        private ChannelHandlerContext ctx;

        public ReassertTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            try {
                // Fired from the scheduler thread, so Netty passes it to the event loop, and
                // handlers may see it after clearIpInfo below has already run.
                ctx.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_REASSERTING_EVENT);
                TapInterface.clearIpInfo();
                EthernetPacket ethernetPacket = getDhcpDiscoverPacket();
                ByteBuf ethernetPacketBuf = ctx.alloc().buffer();
                ethernetPacketBuf.writeBytes(ethernetPacket.getRawData());
                ctx.writeAndFlush(Collections.singletonList(ethernetPacketBuf));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "send DHCP reassert packet");
        }
    }
}
