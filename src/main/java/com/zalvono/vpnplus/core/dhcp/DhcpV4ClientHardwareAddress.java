package com.zalvono.vpnplus.core.dhcp;

import java.util.regex.Matcher;

import org.pcap4j.util.ByteArrays;
import org.pcap4j.util.LinkLayerAddress;
import org.pcap4j.util.MacAddress;

/**
 * 16 bytes client hardware address since MAC address is only 6 bytes
 */

public final class DhcpV4ClientHardwareAddress extends LinkLayerAddress {

    private static final long serialVersionUID = 6548062187086710034L;

    public static final int SIZE_IN_BYTES = 16;

    /**
     * Shared instance holding 16 zero bytes.
     */
    public static final DhcpV4ClientHardwareAddress EMPTY_DHCP_V4_CLIENT_HARDWARE_ADDRESS = DhcpV4ClientHardwareAddress.getByAddress(
            new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });

    private DhcpV4ClientHardwareAddress(byte[] rawAddress) {
        super(rawAddress);
    }

    /**
     * Any length other than 16 is rejected, including a 6-byte MAC; use getByMacAddress for that.
     * The input is cloned, so later changes to the caller's array do not affect the address.
     */
    public static DhcpV4ClientHardwareAddress getByAddress(byte[] rawAddress) {
        if (rawAddress.length != SIZE_IN_BYTES) {
            throw new IllegalArgumentException(
                    ByteArrays.toHexString(rawAddress, ":") + " is invalid for address. The length must be " + SIZE_IN_BYTES);
        }
        return new DhcpV4ClientHardwareAddress(ByteArrays.clone(rawAddress));
    }

    /**
     * Returns a {@code DhcpV4ClientHardwareAddress} corresponding to the
     * specified address. The hexadecimal separator must be
     * {@literal one character of ':', '-', and ' '.} ',' is OK, too.
     *
     * @param hexAddress a hexadecimal address with one character of ':', '-', and ' ' separators. ',' is OK, too.
     * @return a {@code DhcpV4ClientHardwareAddress} corresponding to the
     *         specified address.
     */
    public static DhcpV4ClientHardwareAddress getByName(String hexAddress) {
        // Group 1 of the first match is taken as the separator for the whole string.
        Matcher matcher = HEX_SEPARATOR_PATTERN.matcher(hexAddress);
        matcher.find();
        return getByName(hexAddress, matcher.group(1));
    }

    /**
     * Returns a {@code DhcpV4ClientHardwareAddress} corresponding to the specified
     * address and separator.
     *
     * @param hexDhcpV4ClientHardwareAddress a hexadecimal address with separators.
     * @param separator one hexadecimal delimiter
     *
     * @return a {@code DhcpV4ClientHardwareAddress} corresponding to the specified
     *         address.
     */
    public static DhcpV4ClientHardwareAddress getByName(String hexDhcpV4ClientHardwareAddress, String separator) {
        return DhcpV4ClientHardwareAddress.getByAddress(ByteArrays.parseByteArray(hexDhcpV4ClientHardwareAddress, separator));
    }

    public static DhcpV4ClientHardwareAddress getByMacAddress(MacAddress macAddress) {
        // The MAC fills the leading bytes and the rest stays zero. For example, a 6-byte MAC
        // leaves bytes 6 to 15 zero.
        byte[] rawAddress = new byte[SIZE_IN_BYTES];
        System.arraycopy(macAddress.getAddress(), 0, rawAddress, 0, macAddress.length());
        return DhcpV4ClientHardwareAddress.getByAddress(rawAddress);
    }
}
