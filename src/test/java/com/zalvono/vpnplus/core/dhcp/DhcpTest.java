/*
 * Drives DhcpHandler on an EmbeddedChannel: events start the exchange or a release, and
 * DhcpV4Packet replies are written inbound. Every frame the handler sends is parsed back from
 * ProtocolUtils.DHCP_PACKET_OFFSET and checked to serialise to the same bytes. Results are read
 * from TapInterface's static fields, so setUp clears them and sets a fixed MAC address before each
 * test. Separate tests check that the parser refuses an option running past the packet and that
 * fixed-size fields keep their length.
 */
package com.zalvono.vpnplus.core.dhcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalvono.vpnplus.core.TapInterface;
import com.zalvono.vpnplus.core.codec.ProtocolUtils;
import com.zalvono.vpnplus.core.events.TunnelEvent;
import com.zalvono.vpnplus.core.handlers.DhcpHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.util.ByteArrays;
import org.pcap4j.util.MacAddress;
import org.robolectric.RobolectricTestRunner;

/**
 * The DHCP messages DhcpHandler builds parse back through DhcpV4Packet, and the server's replies
 * set the interface's address.
 */
@RunWith(RobolectricTestRunner.class)
public class DhcpTest {

    private final EmbeddedChannel channel = new EmbeddedChannel(new DhcpHandler());

    @Before
    public void setUp() {
        TapInterface.clear();
        TapInterface.macAddress = MacAddress.getByName("02:11:32:aa:bb:cc");
    }

    /**
     * Takes the first frame of the next outbound list; it fails when the handler sent nothing.
     */
    private DhcpV4Packet sent() throws Exception {
        List<ByteBuf> frames = channel.readOutbound();
        byte[] frame = ByteBufUtil.getBytes(frames.get(0));
        DhcpV4Packet packet = DhcpV4Packet.newPacket(frame, ProtocolUtils.DHCP_PACKET_OFFSET, frame.length - ProtocolUtils.DHCP_PACKET_OFFSET);
        // what parses back serialises to the same bytes
        assertArrayEquals(Arrays.copyOfRange(frame, ProtocolUtils.DHCP_PACKET_OFFSET, ProtocolUtils.DHCP_PACKET_OFFSET + packet.length()),
                packet.getRawData());
        return packet;
    }

    /**
     * Returns the first byte of the message-type option, or 0 when the packet has none.
     */
    private static byte messageType(DhcpV4Packet packet) {
        for (DhcpV4Packet.DhcpV4Option option : packet.getHeader().getOptions()) {
            if (option.getType().equals(DhcpV4OptionType.MESSAGE_TYPE)) {
                return ((DhcpV4GeneralOption) option).getValue()[0];
            }
        }
        return 0;
    }

    private static DhcpV4GeneralOption option(DhcpV4OptionType type, byte[] value) {
        return new DhcpV4GeneralOption.Builder().type(type).value(value).build();
    }

    private DhcpV4Packet reply(DhcpV4OptionMessageType type) throws Exception {
        InetAddress gateway = InetAddress.getByName("198.18.0.1");
        return new DhcpV4Packet.Builder()
                .operationCode(DhcpV4OperationCode.BOOTREPLY)
                .hardwareType(DhcpV4HardwareType.ETHERNET)
                .hardwareAddrLength((byte) 6)
                .flags(DhcpV4Flags.newInstance((short) 0))
                .clientIpAddr(InetAddress.getByName("0.0.0.0"))
                .yourIpAddr(InetAddress.getByName("198.18.0.7"))
                .serverIpAddr(gateway)
                .gatewayIpAddr(InetAddress.getByName("0.0.0.0"))
                .clientHardwareAddr(DhcpV4ClientHardwareAddress.getByMacAddress(TapInterface.macAddress))
                .serverHostname(DhcpV4ServerHostname.EMPTY_DHCP_V4_SERVER_HOSTNAME)
                .bootFilename(DhcpV4BootFilename.EMPTY_DHCP_V4_BOOT_FILENAME)
                .options(Arrays.asList(
                        option(DhcpV4OptionType.MESSAGE_TYPE, new byte[]{type.value()}),
                        option(DhcpV4OptionType.SUBNET_MASK, new byte[]{(byte) 255, (byte) 255, (byte) 255, 0}),
                        option(DhcpV4OptionType.ROUTERS, gateway.getAddress()),
                        option(DhcpV4OptionType.DOMAIN_NAME_SERVERS, new byte[]{8, 8, 8, 8, 1, 1, 1, 1}),
                        option(DhcpV4OptionType.LEASE_TIME, ByteArrays.toByteArray(3600)),
                        DhcpV4EndOfListOption.getInstance()))
                .build();
    }

    @Test
    public void discoverRequestAndAckSetTheAddress() throws Exception {
        // The start event alone makes the handler send a DISCOVER.
        channel.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_START_EVENT);
        DhcpV4Packet discover = sent();
        assertEquals(DhcpV4OptionMessageType.DISCOVER.value().byteValue(), messageType(discover));
        assertSame(DhcpV4HardwareType.ETHERNET, discover.getHeader().getHardwareType());
        assertEquals(DhcpV4ClientHardwareAddress.getByMacAddress(TapInterface.macAddress), discover.getHeader().getClientHardwareAddr());
        assertSame(DhcpV4OptionType.END, discover.getHeader().getOptions().get(discover.getHeader().getOptions().size() - 1).getType());
        assertEquals("", discover.getHeader().getServerHostname().toString());

        channel.writeInbound(reply(DhcpV4OptionMessageType.OFFER));
        // An OFFER is answered with a REQUEST addressed to the server that made the offer.
        DhcpV4Packet request = sent();
        assertEquals(DhcpV4OptionMessageType.REQUEST.value().byteValue(), messageType(request));
        assertEquals(InetAddress.getByName("198.18.0.1"), request.getHeader().getServerIpAddr());

        channel.writeInbound(reply(DhcpV4OptionMessageType.ACK));
        // Only the ACK fills TapInterface: address, mask, gateway, both DNS servers in their
        // order, and the lease in seconds.
        assertEquals(InetAddress.getByName("198.18.0.7"), TapInterface.interfaceIp);
        assertEquals(InetAddress.getByName("255.255.255.0"), TapInterface.interfaceNetmask);
        assertEquals(InetAddress.getByName("198.18.0.1"), TapInterface.gatewayIp);
        assertEquals(Arrays.asList(InetAddress.getByName("8.8.8.8"), InetAddress.getByName("1.1.1.1")), TapInterface.dnsIpList);
        assertEquals(3600, TapInterface.ipLeaseTime);
    }

    @Test
    public void theServerIdentifierOptionNamesTheServerAndAnInfiniteLeaseKeepsTheAddress() throws Exception {
        InetAddress server = InetAddress.getByName("198.18.0.9");
        // The server address field is zeroed, so the server's identity comes only from the
        // SERVER_IDENTIFIER option.
        channel.writeInbound(reply(DhcpV4OptionMessageType.OFFER).getBuilder()
                .serverIpAddr(InetAddress.getByName("0.0.0.0"))
                .options(Arrays.asList(
                        option(DhcpV4OptionType.MESSAGE_TYPE, new byte[]{DhcpV4OptionMessageType.OFFER.value()}),
                        option(DhcpV4OptionType.SERVER_IDENTIFIER, server.getAddress()),
                        DhcpV4EndOfListOption.getInstance()))
                .build());
        DhcpV4Packet request = sent();
        assertEquals(server, request.getHeader().getServerIpAddr());
        for (DhcpV4Packet.DhcpV4Option option : request.getHeader().getOptions()) {
            if (option.getType().equals(DhcpV4OptionType.SERVER_IDENTIFIER)) {
                assertArrayEquals(server.getAddress(), ((DhcpV4GeneralOption) option).getValue());
            }
        }

        // 0xFFFFFFFF is an infinite lease: no timer may clear the address
        List<DhcpV4Packet.DhcpV4Option> options = new ArrayList<>(reply(DhcpV4OptionMessageType.ACK).getHeader().getOptions());
        // Index 4 is LEASE_TIME in the list reply builds; -1 writes the four bytes 0xFF.
        options.set(4, option(DhcpV4OptionType.LEASE_TIME, ByteArrays.toByteArray(-1)));
        channel.writeInbound(reply(DhcpV4OptionMessageType.ACK).getBuilder().options(options).build());
        // Gives a lease timer, if one were set, time to fire before the address is checked.
        Thread.sleep(500);
        assertEquals(InetAddress.getByName("198.18.0.7"), TapInterface.interfaceIp);
    }

    @Test
    public void anOptionRunningPastThePacketIsRefused() throws Exception {
        byte[] ack = reply(DhcpV4OptionMessageType.ACK).getRawData();
        // the END option gives way to a domain name whose length byte claims 10 bytes of 2
        byte[] raw = Arrays.copyOf(ack, ack.length + 16);
        // The last byte of the ACK is its END option.
        int end = ack.length - 1;
        raw[end] = DhcpV4OptionType.DOMAIN_NAME.value();
        raw[end + 1] = 10;
        try {
            // The length end + 4 covers the type, the length byte and only two value bytes, while
            // the array goes on with 16 zero bytes; the parser has to respect the given length,
            // not the array's size.
            DhcpV4Packet.newPacket(raw, 0, end + 4);
            throw new AssertionError("accepted");
        } catch (IllegalRawDataException expected) {
        }
    }

    @Test
    public void releaseGoesToTheGatewayFromTheLeasedAddress() throws Exception {
        // A leased address, a gateway and the gateway's MAC in the ARP table are all in place
        // before the release.
        TapInterface.interfaceIp = InetAddress.getByName("198.18.0.7");
        TapInterface.gatewayIp = InetAddress.getByName("198.18.0.1");
        TapInterface.arpTable.put(TapInterface.gatewayIp, MacAddress.getByName("02:00:5e:00:00:01"));
        channel.pipeline().fireUserEventTriggered(TunnelEvent.DHCP_RELEASE_SEND_EVENT);
        DhcpV4Packet release = sent();
        assertEquals(DhcpV4OptionMessageType.RELEASE.value().byteValue(), messageType(release));
        // The RELEASE carries the leased address as the client address.
        assertEquals(TapInterface.interfaceIp, release.getHeader().getClientIpAddr());
    }

    @Test
    public void fixedFieldsKeepTheirLength() {
        try {
            // The server host name field refuses 63 bytes.
            DhcpV4ServerHostname.newInstance(new byte[63]);
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException expected) {
        }
        byte[] name = new byte[128];
        name[0] = 'p';
        // The boot file name takes a 128-byte field and drops the trailing zero bytes from its
        // text.
        assertEquals("p", DhcpV4BootFilename.newInstance(name).toString());
    }
}
