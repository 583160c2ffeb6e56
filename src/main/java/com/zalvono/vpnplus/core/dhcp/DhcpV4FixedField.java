package com.zalvono.vpnplus.core.dhcp;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.pcap4j.util.ByteArrays;

/**
 * A fixed-length, zero-padded text field of a DHCPv4 header (server host name, boot file name).
 */
abstract class DhcpV4FixedField implements Serializable {

    private static final long serialVersionUID = 2977204381256463215L;

    private final byte[] value;

    DhcpV4FixedField(byte[] value) {
        this.value = value;
    }

    /**
     * Any other length than the field's is rejected. The input is cloned.
     */
    static byte[] checkedCopy(byte[] value, int size) {
        if (value.length != size) {
            throw new IllegalArgumentException("The length must be " + size + " but it is: " + value.length);
        }
        return ByteArrays.clone(value);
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
        return obj != null && obj.getClass() == getClass() && Arrays.equals(value, ((DhcpV4FixedField) obj).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
