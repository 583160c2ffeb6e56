package com.zalvono.vpnplus.core.dhcp;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

/**
 * A set of DHCPv4 operation code definitions.
 */
public final class DhcpV4OperationCode extends NamedNumber<Byte, DhcpV4OperationCode> {

    private static final long serialVersionUID = 3155818580398801532L;

    /**
     * Op field values: 1 for client requests, 2 for server replies.
     */
    public static final DhcpV4OperationCode BOOTREQUEST = new DhcpV4OperationCode((byte) 1, "BOOTREQUEST");

    public static final DhcpV4OperationCode BOOTREPLY = new DhcpV4OperationCode((byte) 2, "BOOTREPLY");

    private static final Map<Byte, DhcpV4OperationCode> registry = new HashMap<Byte, DhcpV4OperationCode>();

    static {
        registry.put(BOOTREQUEST.value(), BOOTREQUEST);
        registry.put(BOOTREPLY.value(), BOOTREPLY);
    }

    /**
     * Returns an DhcpV4OperationCode object with the specified name/value pair.
     *
     * @param value value
     * @return an DhcpV4OperationCode object with the specified name/value pair.
     */
    public static DhcpV4OperationCode getInstance(Byte value) {
        // Unknown values get a new, unregistered instance on every call.
        if (registry.containsKey(value)) {
            return registry.get(value);
        } else {
            return new DhcpV4OperationCode(value, "unknown");
        }
    }

    /**
     * Registers an operation code.
     *
     * @param operationCode operationCode
     * @return the previously registered DhcpV4OperationCode with the same value, or null
     */
    public static DhcpV4OperationCode register(DhcpV4OperationCode operationCode) {
        // Overwrites any code with the same value, and later getInstance calls return the new one.
        return registry.put(operationCode.value(), operationCode);
    }

    /**
     * @param value value
     * @param name name
     */
    public DhcpV4OperationCode(Byte value, String name) {
        super(value, name);
    }

    /**
     * @param operationCode operationCode
     * @return a negative integer, zero, or a positive integer as this value is
     *         less than, equal to, or greater than the specified one.
     */
    @Override
    public int compareTo(DhcpV4OperationCode operationCode) {
        // Orders by signed byte, so values of 0x80 and above sort before 1.
        return this.value().compareTo(operationCode.value());
    }

}
