package com.zalvono.vpnplus.core.dhcp;

/**
 * The fixed 128-byte boot file name field of a DHCPv4 header, zero-padded.
 */
public final class DhcpV4BootFilename extends DhcpV4FixedField {

    private static final long serialVersionUID = -1795406227614387127L;

    public static final int SIZE_IN_BYTES = 128;

    public static final DhcpV4BootFilename EMPTY_DHCP_V4_BOOT_FILENAME = new DhcpV4BootFilename(new byte[SIZE_IN_BYTES]);

    /**
     * Any length other than 128 is rejected. The input is cloned.
     */
    public static DhcpV4BootFilename newInstance(byte[] value) {
        return new DhcpV4BootFilename(checkedCopy(value, SIZE_IN_BYTES));
    }

    private DhcpV4BootFilename(byte[] value) {
        super(value);
    }
}
