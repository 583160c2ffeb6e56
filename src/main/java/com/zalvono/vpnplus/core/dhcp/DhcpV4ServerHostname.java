package com.zalvono.vpnplus.core.dhcp;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.pcap4j.util.ByteArrays;

/**
 * The fixed 64-byte server host name field of a DHCPv4 header, zero-padded.
 */
public final class DhcpV4ServerHostname implements Serializable {

    private static final long serialVersionUID = -4032187630215574510L;

    public static final int SIZE_IN_BYTES = 64;

    public static final DhcpV4ServerHostname EMPTY_DHCP_V4_SERVER_HOSTNAME = new DhcpV4ServerHostname(new byte[SIZE_IN_BYTES]);

    private final byte[] value;

    /**
     * Any length other than 64 is rejected. The input is cloned.
     */
    public static DhcpV4ServerHostname newInstance(byte[] value) {
        if (value.length != SIZE_IN_BYTES) {
            throw new IllegalArgumentException("The length must be " + SIZE_IN_BYTES + " but it is: " + value.length);
        }
        return new DhcpV4ServerHostname(ByteArrays.clone(value));
    }

    private DhcpV4ServerHostname(byte[] value) {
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
        return obj instanceof DhcpV4ServerHostname && Arrays.equals(value, ((DhcpV4ServerHostname) obj).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
