package com.zalvono.vpnplus.core.dhcp;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

/**
 * A set of DhcpV4OptionMessageType definitions.
 */
public final class DhcpV4OptionMessageType extends NamedNumber<Byte, DhcpV4OptionMessageType> {

    private static final long serialVersionUID = 4010558461118674534L;

    public static final DhcpV4OptionMessageType DISCOVER = new DhcpV4OptionMessageType((byte) 1, "DISCOVER");

    public static final DhcpV4OptionMessageType OFFER = new DhcpV4OptionMessageType((byte) 2, "OFFER");

    public static final DhcpV4OptionMessageType REQUEST = new DhcpV4OptionMessageType((byte) 3, "REQUEST");

    public static final DhcpV4OptionMessageType DECLINE = new DhcpV4OptionMessageType((byte) 4, "DECLINE");

    public static final DhcpV4OptionMessageType ACK = new DhcpV4OptionMessageType((byte) 5, "ACK");

    public static final DhcpV4OptionMessageType NAK = new DhcpV4OptionMessageType((byte) 6, "NAK");

    public static final DhcpV4OptionMessageType RELEASE = new DhcpV4OptionMessageType((byte) 7, "RELEASE");

    public static final DhcpV4OptionMessageType INFORM = new DhcpV4OptionMessageType((byte) 8, "INFORM");

    private static final Map<Byte, DhcpV4OptionMessageType> registry = new HashMap<Byte, DhcpV4OptionMessageType>();

    static {
        registry.put(DISCOVER.value(), DISCOVER);
        registry.put(OFFER.value(), OFFER);
        registry.put(REQUEST.value(), REQUEST);
        registry.put(DECLINE.value(), DECLINE);
        registry.put(ACK.value(), ACK);
        registry.put(NAK.value(), NAK);
        registry.put(RELEASE.value(), RELEASE);
        registry.put(INFORM.value(), INFORM);
    }

    /**
     * Returns an DhcpV4OptionMessageType object with the specified name/value pair.
     *
     * @param value value
     * @return an DhcpV4OptionMessageType object with the specified name/value pair.
     */
    public static DhcpV4OptionMessageType getInstance(Byte value) {
        // Unknown values get a new, unregistered instance named "unknown" on every call, so do not
        // compare them by identity.
        if (registry.containsKey(value)) {
            return registry.get(value);
        } else {
            return new DhcpV4OptionMessageType(value, "unknown");
        }
    }

    /**
     * Registers a DhcpV4OptionMessageType.
     *
     * @param type type
     * @return the previously registered DhcpV4OptionMessageType with the same value, or null
     */
    public static DhcpV4OptionMessageType register(DhcpV4OptionMessageType type) {
        // Overwrites any type registered with the same value, and later getInstance calls return
        // the new one.
        return registry.put(type.value(), type);
    }

    /**
     * @param value value
     * @param name name
     */
    public DhcpV4OptionMessageType(Byte value, String name) {
        super(value, name);
    }

    /**
     * @param dhcpV4OptionMessageType dhcpV4OptionMessageType
     * @return a negative integer, zero, or a positive integer as this value is
     *         less than, equal to, or greater than the specified one.
     */
    @Override
    public int compareTo(DhcpV4OptionMessageType dhcpV4OptionMessageType) {
        // Orders by signed byte, so a value of 0x80 (-128) sorts before DISCOVER.
        return this.value().compareTo(dhcpV4OptionMessageType.value());
    }

}
