package com.zalvono.vpnplus.core.dhcp;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

/**
 * A set of DHCPv4 hardware type definitions.
 */
public final class DhcpV4HardwareType extends NamedNumber<Byte, DhcpV4HardwareType> {

    private static final long serialVersionUID = -2460386263463011823L;

    public static final DhcpV4HardwareType ETHERNET = new DhcpV4HardwareType((byte) 1, "Ethernet");

    private static final Map<Byte, DhcpV4HardwareType> registry = new HashMap<Byte, DhcpV4HardwareType>();

    static {
        registry.put(ETHERNET.value(), ETHERNET);
    }

    /**
     * @param value value
     * @return a DhcpV4HardwareType object with the specified value.
     */
    public static DhcpV4HardwareType getInstance(Byte value) {
        if (registry.containsKey(value)) {
            return registry.get(value);
        } else {
            return new DhcpV4HardwareType(value, "unknown");
        }
    }

    /**
     * @param value value
     * @param name name
     */
    public DhcpV4HardwareType(Byte value, String name) {
        super(value, name);
    }

    @Override
    public int compareTo(DhcpV4HardwareType hardwareType) {
        return this.value().compareTo(hardwareType.value());
    }

}
