/*
 * Parses and builds DHCPv4 messages as pcap4j packets. Wire bytes enter through newPacket, which
 * checks the bounds and passes the slice to DhcpV4Header. That header reads the 240-byte fixed
 * part at fixed offsets, then walks the options until an END option or the end of the slice.
 * Packets can also be assembled with Builder, whose fields pass straight into the header, and
 * getBuilder turns an existing packet back into a Builder for edited copies. getRawFields
 * serializes the fields back in wire order and puts the magic cookie before the options.
 */
package com.zalvono.vpnplus.core.dhcp;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.pcap4j.packet.AbstractPacket;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.util.ByteArrays;

public class DhcpV4Packet extends AbstractPacket {

    private static final long serialVersionUID = -852046619874786744L;
    /**
     * Magic cookie written between the boot filename and the options when serializing; parsing
     * skips these four bytes without comparing them to this value.
     */
    private static final int MAGIC_NUMBER = 0x63825363;
    /**
     * Holds every field of the message; the packet keeps no other state.
     */
    private final DhcpV4Header header;

    /**
     * Entry point for wire data: offset and length select the DHCP message within rawData, so a
     * caller can pass a whole captured frame and point at the DHCP part. Bounds are checked first
     * so the header parser can index rawData without running off the array.
     */
    public static DhcpV4Packet newPacket(final byte[] rawData, final int offset, final int length)
            throws IllegalRawDataException {
        ByteArrays.validateBounds(rawData, offset, length);
        return new DhcpV4Packet(rawData, offset, length);
    }

    private DhcpV4Packet(final byte[] rawData, final int offset, final int length)
            throws IllegalRawDataException {
        // Header parse errors, such as a message shorter than 240 bytes, propagate to the caller
        // as IllegalRawDataException.
        this.header = new DhcpV4Header(rawData, offset, length);
    }

    private DhcpV4Packet(DhcpV4Packet.Builder builder) {
        // Every reference field must be set before build. The primitive fields (hardware address
        // length, hop count, transaction id, seconds) are not checked and stay 0 when never set.
        if (builder == null
            || builder.operationCode == null
            || builder.hardwareType == null
            || builder.flags == null
            || builder.clientIpAddr == null
            || builder.yourIpAddr == null
            || builder.serverIpAddr == null
            || builder.gatewayIpAddr == null
            || builder.clientHardwareAddr == null
            || builder.serverHostname == null
            || builder.bootFilename == null
            || builder.options == null) {

            // The message lists each field's current value, so the null ones show up in the
            // exception text.
            StringBuilder sb = new StringBuilder();
            sb.append("builder: ").append(builder)
                .append(" builder.operationCode: ").append(builder.operationCode)
                .append(" builder.hardwareType: ").append(builder.hardwareType)
                .append(" builder.flags: ").append(builder.flags)
                .append(" builder.clientIpAddr: ").append(builder.clientIpAddr)
                .append(" builder.yourIpAddr: ").append(builder.yourIpAddr)
                .append(" builder.serverIpAddr: ").append(builder.serverIpAddr)
                .append(" builder.gatewayIpAddr: ").append(builder.gatewayIpAddr)
                .append(" builder.clientHardwareAddr: ").append(builder.clientHardwareAddr)
                .append(" builder.serverHostname: ").append(builder.serverHostname)
                .append(" builder.bootFilename: ").append(builder.bootFilename)
                .append(" builder.options: ").append(builder.options);
            throw new NullPointerException(sb.toString());
        }
        // The builder's values pass to the header as they are, without copying.
        this.header = new DhcpV4Header(builder);
    }

    @Override
    public DhcpV4Header getHeader() {
        return this.header;
    }

    @Override
    public Builder getBuilder() {
        // Returns a builder preloaded with this packet's fields, so one field can be changed and a
        // new packet built; the options list is shared with this packet, not copied.
        return new Builder(this);
    }

    /**
     * Fixed-layout DHCPv4 header plus its option list. Each offset constant below is the previous
     * offset plus the previous size. That puts the op code at 0, transaction id at 4, flags at 10,
     * client IP at 12, client hardware address at 28, server hostname at 44, boot filename at 108,
     * magic cookie at 236 and options at 240.
     */
    public static final class DhcpV4Header extends AbstractHeader {

        private static final long serialVersionUID = -6753462673409969107L;

        private static final int OPERATION_CODE_OFFSET = 0;
        private static final int OPERATION_CODE_SIZE = 1;
        private static final int HARDWARE_TYPE_OFFSET = OPERATION_CODE_OFFSET + OPERATION_CODE_SIZE;
        private static final int HARDWARE_TYPE_SIZE = 1;
        private static final int HW_ADDR_LENGTH_OFFSET = HARDWARE_TYPE_OFFSET + HARDWARE_TYPE_SIZE;
        private static final int HW_ADDR_LENGTH_SIZE = 1;
        private static final int HOP_COUNT_OFFSET = HW_ADDR_LENGTH_OFFSET + HW_ADDR_LENGTH_SIZE;
        private static final int HOP_COUNT_SIZE = 1;
        private static final int TRANSACTION_ID_OFFSET = HOP_COUNT_OFFSET + HOP_COUNT_SIZE;
        private static final int TRANSACTION_ID_SIZE = 4;
        private static final int NUMBER_OF_SECONDS_OFFSET = TRANSACTION_ID_OFFSET + TRANSACTION_ID_SIZE;
        private static final int NUMBER_OF_SECONDS_SIZE = 2;
        private static final int FLAGS_OFFSET = NUMBER_OF_SECONDS_OFFSET + NUMBER_OF_SECONDS_SIZE;
        private static final int FLAGS_SIZE = 2;
        private static final int CLIENT_IP_ADDR_OFFSET = FLAGS_OFFSET + FLAGS_SIZE;
        private static final int CLIENT_IP_ADDR_SIZE = 4;
        private static final int YOUR_IP_ADDR_OFFSET = CLIENT_IP_ADDR_OFFSET + CLIENT_IP_ADDR_SIZE;
        private static final int YOUR_IP_ADDR_SIZE = 4;
        private static final int SERVER_IP_ADDR_OFFSET = YOUR_IP_ADDR_OFFSET + YOUR_IP_ADDR_SIZE;
        private static final int SERVER_IP_ADDR_SIZE = 4;
        private static final int GATEWAY_IP_ADDR_OFFSET = SERVER_IP_ADDR_OFFSET + SERVER_IP_ADDR_SIZE;
        private static final int GATEWAY_IP_ADDR_SIZE = 4;
        private static final int CLIENT_HARDWARE_ADDR_OFFSET = GATEWAY_IP_ADDR_OFFSET + GATEWAY_IP_ADDR_SIZE;
        /**
         * Fixed 16-byte field whatever hardwareAddrLength says; the length byte and this field are
         * stored independently and never checked against each other.
         */
        private static final int CLIENT_HARDWARE_ADDR_SIZE = 16;
        private static final int SERVER_HOSTNAME_OFFSET = CLIENT_HARDWARE_ADDR_OFFSET + CLIENT_HARDWARE_ADDR_SIZE;
        private static final int SERVER_HOSTNAME_SIZE = 64;
        private static final int BOOT_FILENAME_OFFSET = SERVER_HOSTNAME_OFFSET + SERVER_HOSTNAME_SIZE;
        private static final int BOOT_FILENAME_SIZE = 128;
        private static final int MAGIC_NUMBER_OFFSET = BOOT_FILENAME_OFFSET + BOOT_FILENAME_SIZE;
        private static final int MAGIC_NUMBER_SIZE = 4;
        /**
         * 240, the minimum length a message must have to be parsed and the index where the option
         * walk begins.
         */
        private static final int OPTIONS_OFFSET = MAGIC_NUMBER_OFFSET + MAGIC_NUMBER_SIZE;

        private final DhcpV4OperationCode operationCode;
        private final DhcpV4HardwareType hardwareType;
        /**
         * Raw byte from the wire; values above 127 read as negative in Java because byte is
         * signed.
         */
        private final byte hardwareAddrLength;
        private final byte hopCount;
        private final int transactionId;
        private final short numberOfSeconds;
        private final DhcpV4Flags flags;
        private final InetAddress clientIpAddr;
        private final InetAddress yourIpAddr;
        private final InetAddress serverIpAddr;
        private final InetAddress gatewayIpAddr;
        private final DhcpV4ClientHardwareAddress clientHardwareAddr;
        private final DhcpV4ServerHostname serverHostname;
        private final DhcpV4BootFilename bootFilename;
        /**
         * Parsed options in wire order, including the END option when one was found.
         */
        private final List<DhcpV4Option> options;

        /**
         * offset is where the message starts in rawData and length is its size from there; every
         * read below adds offset to a constant measured from the start of the message.
         */
        private DhcpV4Header(byte[] rawData, int offset, int length)
                throws IllegalRawDataException {
            // Rejects anything shorter than the fixed part plus the magic cookie, so every
            // fixed-offset read below stays inside the slice. A message of exactly 240 bytes
            // parses with an empty option list.
            if (length < OPTIONS_OFFSET) {
                StringBuilder sb = new StringBuilder(200);
                // The error text dumps all of rawData in hex, not just the slice, so it can be
                // long for a large frame.
                sb.append("The data is too short to build an DHCP header")
                        .append("(").append(OPTIONS_OFFSET)
                        .append(" bytes). data: ")
                        .append(ByteArrays.toHexString(rawData, " "))
                        .append(", offset: ").append(offset)
                        .append(", length: ").append(length);
                throw new IllegalRawDataException(sb.toString());
            }

            // Operation code and hardware type are looked up from their single bytes. The
            // multi-byte integers are read by pcap4j's ByteArrays in its default big-endian order,
            // which matches network byte order.
            this.operationCode = DhcpV4OperationCode.getInstance(ByteArrays.getByte(rawData, offset + OPERATION_CODE_OFFSET));
            this.hardwareType = DhcpV4HardwareType.getInstance(ByteArrays.getByte(rawData, offset + HARDWARE_TYPE_OFFSET));
            this.hardwareAddrLength = ByteArrays.getByte(rawData, offset + HW_ADDR_LENGTH_OFFSET);
            this.hopCount = ByteArrays.getByte(rawData, offset + HOP_COUNT_OFFSET);
            this.transactionId = ByteArrays.getInt(rawData, offset + TRANSACTION_ID_OFFSET);
            this.numberOfSeconds = ByteArrays.getShort(rawData, offset + NUMBER_OF_SECONDS_OFFSET);
            this.flags = DhcpV4Flags.newInstance(ByteArrays.getShort(rawData, offset + FLAGS_OFFSET));
            this.clientIpAddr = ByteArrays.getInet4Address(rawData, offset + CLIENT_IP_ADDR_OFFSET);
            this.yourIpAddr = ByteArrays.getInet4Address(rawData, offset + YOUR_IP_ADDR_OFFSET);
            this.serverIpAddr = ByteArrays.getInet4Address(rawData, offset + SERVER_IP_ADDR_OFFSET);
            this.gatewayIpAddr = ByteArrays.getInet4Address(rawData, offset + GATEWAY_IP_ADDR_OFFSET);
            // The three fixed-width fields are copied out as sub-arrays of exactly their wire
            // size, so their contents, including any trailing padding, are kept as received.
            this.clientHardwareAddr = DhcpV4ClientHardwareAddress.getByAddress(
                    ByteArrays.getSubArray(rawData, offset + CLIENT_HARDWARE_ADDR_OFFSET, CLIENT_HARDWARE_ADDR_SIZE));
            this.serverHostname = DhcpV4ServerHostname.newInstance(
                    ByteArrays.getSubArray(rawData, offset + SERVER_HOSTNAME_OFFSET, SERVER_HOSTNAME_SIZE));
            this.bootFilename = DhcpV4BootFilename.newInstance(
                    ByteArrays.getSubArray(rawData, offset + BOOT_FILENAME_OFFSET, BOOT_FILENAME_SIZE));

            // Options follow the magic cookie and run until the END option or the end of the data
            this.options = new ArrayList<>();
            // index counts from the message start, so it is compared against length and has offset
            // added only when indexing rawData.
            int index = OPTIONS_OFFSET;
            while (index < length) {
                // Only the type byte is read before deciding. An END byte adds the end-of-list
                // marker and stops the walk, so bytes after it are dropped. Example: if a 300-byte
                // message has END at index 250, bytes 251 to 299 are not parsed and are not
                // written back by getRawFields.
                if (DhcpV4OptionType.getInstance(rawData[offset + index]).equals(DhcpV4OptionType.END)) {
                    this.options.add(DhcpV4EndOfListOption.getInstance());
                    break;
                }

                // Any other type is parsed as a general option given only the bytes left in the
                // message (length - index). The loop then advances by the length that option
                // reports, so the next type byte read is wherever that length ends.
                DhcpV4Option option = DhcpV4GeneralOption.newInstance(rawData, offset + index, length - index);
                this.options.add(option);
                index += option.length();
            }

        }

        /**
         * Takes the builder's references as they are, including its options list, so later changes
         * to that list are visible in this header.
         */
        private DhcpV4Header(Builder builder) {
            this.operationCode = builder.operationCode;
            this.hardwareType = builder.hardwareType;
            this.hardwareAddrLength = builder.hardwareAddrLength;
            this.hopCount = builder.hopCount;
            this.transactionId = builder.transactionId;
            this.numberOfSeconds = builder.numberOfSeconds;
            this.flags = builder.flags;
            this.clientIpAddr = builder.clientIpAddr;
            this.yourIpAddr = builder.yourIpAddr;
            this.serverIpAddr = builder.serverIpAddr;
            this.gatewayIpAddr = builder.gatewayIpAddr;
            this.clientHardwareAddr = builder.clientHardwareAddr;
            this.serverHostname = builder.serverHostname;
            this.bootFilename = builder.bootFilename;
            this.options = builder.options;
        }

        public DhcpV4OperationCode getOperationCode() {
            return operationCode;
        }

        public DhcpV4HardwareType getHardwareType() {
            return hardwareType;
        }

        public byte getHardwareAddrLength() {
            return hardwareAddrLength;
        }

        public byte getHopCount() {
            return hopCount;
        }

        public int getTransactionId() {
            return transactionId;
        }

        public short getNumberOfSeconds() {
            return numberOfSeconds;
        }

        public DhcpV4Flags getFlags() {
            return flags;
        }

        public InetAddress getClientIpAddr() {
            return clientIpAddr;
        }

        public InetAddress getYourIpAddr() {
            return yourIpAddr;
        }

        public InetAddress getServerIpAddr() {
            return serverIpAddr;
        }

        public InetAddress getGatewayIpAddr() {
            return gatewayIpAddr;
        }

        public DhcpV4ClientHardwareAddress getClientHardwareAddr() {
            return clientHardwareAddr;
        }

        public DhcpV4ServerHostname getServerHostname() {
            return serverHostname;
        }

        public DhcpV4BootFilename getBootFilename() {
            return bootFilename;
        }

        /**
         * Returns a copy, so callers can't add or remove options in the header through it; the
         * option objects themselves are shared.
         */
        public List<DhcpV4Option> getOptions() {
            return new ArrayList<>(options);
        }

        @Override
        protected List<byte[]> getRawFields() {
            List<byte[]> rawFields = new ArrayList<>();
            rawFields.add(ByteArrays.toByteArray(operationCode.value().byteValue()));
            rawFields.add(ByteArrays.toByteArray(hardwareType.value().byteValue()));
            rawFields.add(ByteArrays.toByteArray(hardwareAddrLength));
            rawFields.add(ByteArrays.toByteArray(hopCount));
            rawFields.add(ByteArrays.toByteArray(transactionId));
            rawFields.add(ByteArrays.toByteArray(numberOfSeconds));
            rawFields.add(ByteArrays.toByteArray(flags.value()));
            rawFields.add(ByteArrays.toByteArray(clientIpAddr));
            rawFields.add(ByteArrays.toByteArray(yourIpAddr));
            rawFields.add(ByteArrays.toByteArray(serverIpAddr));
            rawFields.add(ByteArrays.toByteArray(gatewayIpAddr));
            rawFields.add(clientHardwareAddr.getAddress());
            rawFields.add(serverHostname.getValue());
            rawFields.add(bootFilename.getValue());
            // Always written from the constant, so a parsed packet whose cookie bytes differed is
            // written back with this value.
            rawFields.add(ByteArrays.toByteArray(MAGIC_NUMBER));
            // No END option is appended here. It appears in the output only if it is in the list,
            // as it is after parsing a message that contained one.
            for (DhcpV4Option option : options) {
                rawFields.add(option.getRawData());
            }
            return rawFields;
        }

        @Override
        protected String buildString() {
            StringBuilder sb = new StringBuilder();
            String ls = System.getProperty("line.separator");
            sb.append("[DHCP Header (")
                    .append(length())
                    .append(" bytes)]")
                    .append(ls);
            sb.append("  Operation code: ").append(operationCode).append(ls);
            sb.append("  Hardware type: ").append(hardwareType).append(ls);
            sb.append("  Hardware address length: ").append(hardwareAddrLength).append(ls);
            sb.append("  Hop count: ").append(hopCount).append(ls);
            sb.append("  Transaction id: ").append(transactionId).append(ls);
            sb.append("  Number of seconds: ").append(numberOfSeconds).append(ls);
            sb.append("  Flags: ").append(flags).append(ls);
            sb.append("  Client IP address: ").append(clientIpAddr).append(ls);
            sb.append("  Your IP address: ").append(yourIpAddr).append(ls);
            sb.append("  Server IP address: ").append(serverIpAddr).append(ls);
            sb.append("  Gateway IP address: ").append(gatewayIpAddr).append(ls);
            sb.append("  Client hardware address: ").append(clientHardwareAddr).append(ls);
            sb.append("  Server hostname: ").append(serverHostname).append(ls);
            sb.append("  Boot filename: ").append(bootFilename).append(ls);
            for (DhcpV4Option option : options) {
                sb.append("  Option: ").append(option).append(ls);
            }
            return sb.toString();
        }
    }

    /**
     * Mutable holder for building packets; setters return this for chaining and store references
     * without copying. build throws NullPointerException unless all reference fields have been
     * set.
     */
    public static final class Builder extends AbstractBuilder {

        private DhcpV4OperationCode operationCode;
        private DhcpV4HardwareType hardwareType;
        private byte hardwareAddrLength;
        private byte hopCount;
        private int transactionId;
        private short numberOfSeconds;
        private DhcpV4Flags flags;
        private InetAddress clientIpAddr;
        private InetAddress yourIpAddr;
        private InetAddress serverIpAddr;
        private InetAddress gatewayIpAddr;
        private DhcpV4ClientHardwareAddress clientHardwareAddr;
        private DhcpV4ServerHostname serverHostname;
        private DhcpV4BootFilename bootFilename;
        private List<DhcpV4Option> options;

        public Builder() {

        }

        /**
         * Copies the header fields by reference; the options list is the same object the source
         * header holds.
         */
        private Builder(DhcpV4Packet dhcpV4Packet) {
            this.operationCode = dhcpV4Packet.header.operationCode;
            this.hardwareType = dhcpV4Packet.header.hardwareType;
            this.hardwareAddrLength = dhcpV4Packet.header.hardwareAddrLength;
            this.hopCount = dhcpV4Packet.header.hopCount;
            this.transactionId = dhcpV4Packet.header.transactionId;
            this.numberOfSeconds = dhcpV4Packet.header.numberOfSeconds;
            this.flags = dhcpV4Packet.header.flags;
            this.clientIpAddr = dhcpV4Packet.header.clientIpAddr;
            this.yourIpAddr = dhcpV4Packet.header.yourIpAddr;
            this.serverIpAddr = dhcpV4Packet.header.serverIpAddr;
            this.gatewayIpAddr = dhcpV4Packet.header.gatewayIpAddr;
            this.clientHardwareAddr = dhcpV4Packet.header.clientHardwareAddr;
            this.serverHostname = dhcpV4Packet.header.serverHostname;
            this.bootFilename = dhcpV4Packet.header.bootFilename;
            this.options = dhcpV4Packet.header.options;
        }

        public Builder operationCode(DhcpV4OperationCode operationCode) {
            this.operationCode = operationCode;
            return this;
        }

        public Builder hardwareType(DhcpV4HardwareType hardwareType) {
            this.hardwareType = hardwareType;
            return this;
        }

        public Builder hardwareAddrLength(byte hardwareAddrLength) {
            this.hardwareAddrLength = hardwareAddrLength;
            return this;
        }

        public Builder hopCount(byte hopCount) {
            this.hopCount = hopCount;
            return this;
        }

        public Builder transactionId(int transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder numberOfSeconds(short numberOfSeconds) {
            this.numberOfSeconds = numberOfSeconds;
            return this;
        }

        public Builder flags(DhcpV4Flags flags) {
            this.flags = flags;
            return this;
        }

        public Builder clientIpAddr(InetAddress clientIpAddr) {
            this.clientIpAddr = clientIpAddr;
            return this;
        }

        public Builder yourIpAddr(InetAddress yourIpAddr) {
            this.yourIpAddr = yourIpAddr;
            return this;
        }

        public Builder serverIpAddr(InetAddress serverIpAddr) {
            this.serverIpAddr = serverIpAddr;
            return this;
        }

        public Builder gatewayIpAddr(InetAddress gatewayIpAddr) {
            this.gatewayIpAddr = gatewayIpAddr;
            return this;
        }

        public Builder clientHardwareAddr(DhcpV4ClientHardwareAddress clientHardwareAddr) {
            this.clientHardwareAddr = clientHardwareAddr;
            return this;
        }

        public Builder serverHostname(DhcpV4ServerHostname serverHostname) {
            this.serverHostname = serverHostname;
            return this;
        }

        public Builder bootFilename(DhcpV4BootFilename bootFilename) {
            this.bootFilename = bootFilename;
            return this;
        }

        /**
         * The list is stored as given and later handed to the header unchanged, so later changes
         * to it show up in any packet built from it.
         */
        public Builder options(List<DhcpV4Option> options) {
            this.options = options;
            return this;
        }

        @Override
        public DhcpV4Packet build() {
            return new DhcpV4Packet(this);
        }
    }

    /**
     * What the header needs from an option: the parse loop advances by length(), and getRawFields
     * writes back the bytes from getRawData.
     */
    public interface DhcpV4Option extends Serializable {
        DhcpV4OptionType getType();
        int length();
        byte[] getRawData();
    }

}
