/*
 * The DHCPv4 END option as a stateless singleton that is one byte long.
 */
package com.zalvono.vpnplus.core.dhcp;

/**
 * The one-byte END option (0xFF) that closes the options field.
 */
public final class DhcpV4EndOfListOption implements DhcpV4Packet.DhcpV4Option {

    private static final long serialVersionUID = 5403386620329125434L;

    private static final DhcpV4EndOfListOption INSTANCE = new DhcpV4EndOfListOption();

    public static DhcpV4EndOfListOption getInstance() {
        return INSTANCE;
    }

    private DhcpV4EndOfListOption() {
    }

    @Override
    public DhcpV4OptionType getType() {
        return DhcpV4OptionType.END;
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public byte[] getRawData() {
        // Returns a fresh array on each call, so callers can't alter the shared instance's bytes.
        return new byte[]{DhcpV4OptionType.END.value()};
    }

    @Override
    public String toString() {
        return "[Type: " + getType() + "]";
    }

    /**
     * Deserializing returns the same instance, so identity comparisons with getInstance() keep
     * holding.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
