package com.zalvono.vpnplus.core.dhcp;

/**
 * The fixed 64-byte server host name field of a DHCPv4 header, zero-padded.
 */
public final class DhcpV4ServerHostname extends DhcpV4FixedField {

    private static final long serialVersionUID = -4032187630215574510L;

    public static final int SIZE_IN_BYTES = 64;

    public static final DhcpV4ServerHostname EMPTY_DHCP_V4_SERVER_HOSTNAME = new DhcpV4ServerHostname(new byte[SIZE_IN_BYTES]);

    /**
     * Any length other than 64 is rejected. The input is cloned.
     */
    public static DhcpV4ServerHostname newInstance(byte[] value) {
        return new DhcpV4ServerHostname(checkedCopy(value, SIZE_IN_BYTES));
    }

    private DhcpV4ServerHostname(byte[] value) {
        super(value);
    }
}
