package com.zalvono.vpnplus.core.dhcp;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.pcap4j.util.ByteArrays;

/**
 * The fixed 128-byte boot file name field of a DHCPv4 header, zero-padded.
 */
public final class DhcpV4BootFilename implements Serializable {

    private static final long serialVersionUID = -1795406227614387127L;

    public static final int SIZE_IN_BYTES = 128;

    public static final DhcpV4BootFilename EMPTY_DHCP_V4_BOOT_FILENAME = new DhcpV4BootFilename(new byte[SIZE_IN_BYTES]);

    private final byte[] value;

    /**
     * Any length other than 128 is rejected. The input is cloned.
     */
    public static DhcpV4BootFilename newInstance(byte[] value) {
        if (value.length != SIZE_IN_BYTES) {
            throw new IllegalArgumentException("The length must be " + SIZE_IN_BYTES + " but it is: " + value.length);
        }
        return new DhcpV4BootFilename(ByteArrays.clone(value));
    }

    private DhcpV4BootFilename(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return ByteArrays.clone(value);
    }

    /**
     * The text up to the first zero byte.
     */
    @Override
    public String toString() {
        int end = 0;
        while (end < value.length && value[end] != 0) {
            end++;
        }
        return new String(value, 0, end, StandardCharsets.US_ASCII);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DhcpV4BootFilename && Arrays.equals(value, ((DhcpV4BootFilename) obj).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
