/*
 * Maps single-byte DHCPv4 option codes to named constants built on pcap4j's NamedNumber, covering
 * codes 0 through 76 and 255. A static block loads every constant into a shared registry keyed by
 * its code byte. getInstance resolves a raw code through that registry, falling back to a new,
 * unregistered instance labelled "unknown". register lets other code add or replace entries at run
 * time, and later getInstance calls see those changes. valueAsString prints the code as an
 * unsigned number, while compareTo orders codes by their signed byte value.
 */
package com.zalvono.vpnplus.core.dhcp;

import java.util.HashMap;
import java.util.Map;

import org.pcap4j.packet.namednumber.NamedNumber;

/**
 * Each instance pairs one option code byte with a display label. The generic arguments make
 * value() return a Byte and make compareTo take this same type.
 */
public final class DhcpV4OptionType extends NamedNumber<Byte, DhcpV4OptionType> {

    /**
     * Fixed so that the serialized form of these instances stays compatible across builds of the
     * class, since NamedNumber is serializable.
     */
    private static final long serialVersionUID = -1823916938634476818L;

    /**
     * The label string is only display text. getInstance and register key on the code byte alone,
     * so changing a label never changes which constant a lookup returns.
     */
    public static final DhcpV4OptionType PAD = new DhcpV4OptionType((byte) 0, "Pad");

    public static final DhcpV4OptionType SUBNET_MASK = new DhcpV4OptionType((byte) 1, "Subnet Mask");

    public static final DhcpV4OptionType TIME_OFFSET = new DhcpV4OptionType((byte) 2, "Time Offset (deprecated)");

    /**
     * Codes from here through 76 are contiguous, so getInstance on any byte from 0 to 76 returns
     * one of these shared constants rather than a new object.
     */
    public static final DhcpV4OptionType ROUTERS = new DhcpV4OptionType((byte) 3, "Router");

    public static final DhcpV4OptionType TIME_SERVERS = new DhcpV4OptionType((byte) 4, "Time Server");

    public static final DhcpV4OptionType NAME_SERVERS = new DhcpV4OptionType((byte) 5, "Name Server");

    public static final DhcpV4OptionType DOMAIN_NAME_SERVERS = new DhcpV4OptionType((byte) 6, "Domain Name Server");

    public static final DhcpV4OptionType LOG_SERVERS = new DhcpV4OptionType((byte) 7, "Log Server");

    public static final DhcpV4OptionType COOKIE_SERVERS = new DhcpV4OptionType((byte) 8, "Quote Server");

    public static final DhcpV4OptionType LPR_SERVERS = new DhcpV4OptionType((byte) 9, "LPR Server");

    public static final DhcpV4OptionType IMPRESS_SERVERS = new DhcpV4OptionType((byte) 10, "Impress Server");

    public static final DhcpV4OptionType RESOURCE_LOCATION_SERVERS =
            new DhcpV4OptionType((byte) 11, "Resource Location Server");

    /**
     * The label is part of the instance's name only; lookups key on the byte 12 and never compare
     * against this text.
     */
    public static final DhcpV4OptionType HOST_NAME = new DhcpV4OptionType((byte) 12, "Host Name");

    public static final DhcpV4OptionType BOOT_SIZE = new DhcpV4OptionType((byte) 13, "Boot File Size");

    public static final DhcpV4OptionType MERIT_DUMP = new DhcpV4OptionType((byte) 14, "Merit Dump File");

    public static final DhcpV4OptionType DOMAIN_NAME = new DhcpV4OptionType((byte) 15, "Domain Name");

    public static final DhcpV4OptionType SWAP_SERVER = new DhcpV4OptionType((byte) 16, "Swap Server");

    public static final DhcpV4OptionType ROOT_PATH = new DhcpV4OptionType((byte) 17, "Root Path");

    public static final DhcpV4OptionType EXTENSIONS_PATH = new DhcpV4OptionType((byte) 18, "Extensions Path");

    // IP Layer Parameters per Host
    public static final DhcpV4OptionType IP_FORWARDING =
            new DhcpV4OptionType((byte) 19, "IP Forwarding enable/disable");

    public static final DhcpV4OptionType NON_LOCAL_SOURCE_ROUTING =
            new DhcpV4OptionType((byte) 20, "Non-local Source Routing enable/disable");

    public static final DhcpV4OptionType POLICY_FILTER = new DhcpV4OptionType((byte) 21, "Policy Filter");

    public static final DhcpV4OptionType MAX_DGRAM_REASSEMBLY =
            new DhcpV4OptionType((byte) 22, "Maximum Datagram Reassembly Size");

    public static final DhcpV4OptionType DEFAULT_IP_TTL =
            new DhcpV4OptionType((byte) 23, "Default IP Time-to-live");

    public static final DhcpV4OptionType PATH_MTU_AGING_TIMEOUT =
            new DhcpV4OptionType((byte) 24, "Path MTU Aging Timeout");

    public static final DhcpV4OptionType PATH_MTU_PLATEAU_TABLE =
            new DhcpV4OptionType((byte) 25, "Path MTU Plateau Table");

    // IP Layer Parameters per Interface
    public static final DhcpV4OptionType INTERFACE_MTU = new DhcpV4OptionType((byte) 26, "Interface MTU");

    public static final DhcpV4OptionType ALL_SUBNETS_LOCAL =
            new DhcpV4OptionType((byte) 27, "All Subnets are Local");

    public static final DhcpV4OptionType BROADCAST_ADDRESS = new DhcpV4OptionType((byte) 28, "Broadcast Address");

    public static final DhcpV4OptionType PERFORM_MASK_DISCOVERY =
            new DhcpV4OptionType((byte) 29, "Perform Mask Discovery");

    public static final DhcpV4OptionType MASK_SUPPLIER = new DhcpV4OptionType((byte) 30, "Mask supplier");

    public static final DhcpV4OptionType ROUTER_DISCOVERY =
            new DhcpV4OptionType((byte) 31, "Perform router discovery");

    public static final DhcpV4OptionType ROUTER_SOLICITATION_ADDRESS =
            new DhcpV4OptionType((byte) 32, "Router solicitation address");

    public static final DhcpV4OptionType STATIC_ROUTES = new DhcpV4OptionType((byte) 33, "Static routing table");

    // Link Layer Parameters per Interface
    public static final DhcpV4OptionType TRAILER_ENCAPSULATION =
            new DhcpV4OptionType((byte) 34, "Trailer encapsulation");

    public static final DhcpV4OptionType ARP_CACHE_TIMEOUT = new DhcpV4OptionType((byte) 35, "ARP cache timeout");

    public static final DhcpV4OptionType IEEE802_3_ENCAPSULATION =
            new DhcpV4OptionType((byte) 36, "Ethernet encapsulation");

    // TCP Parameters
    public static final DhcpV4OptionType DEFAULT_TCP_TTL = new DhcpV4OptionType((byte) 37, "Default TCP TTL");

    public static final DhcpV4OptionType TCP_KEEPALIVE_INTERVAL =
            new DhcpV4OptionType((byte) 38, "TCP keepalive interval");

    public static final DhcpV4OptionType TCP_KEEPALIVE_GARBAGE =
            new DhcpV4OptionType((byte) 39, "TCP keepalive garbage");

    // Application and Service Parameters
    public static final DhcpV4OptionType NIS_SERVICE_DOMAIN =
            new DhcpV4OptionType((byte) 40, "Network Information Service Domain");

    public static final DhcpV4OptionType NIS_SERVERS = new DhcpV4OptionType((byte) 41, "Network Information Servers");

    public static final DhcpV4OptionType NTP_SERVERS = new DhcpV4OptionType((byte) 42, "NTP servers");

    public static final DhcpV4OptionType VENDOR_ENCAPSULATED_OPTIONS =
            new DhcpV4OptionType((byte) 43, "Vendor specific information");

    public static final DhcpV4OptionType NETBIOS_NAME_SERVERS =
            new DhcpV4OptionType((byte) 44, "NetBIOS over TCP/IP name server");

    public static final DhcpV4OptionType NETBIOS_DD_SERVER =
            new DhcpV4OptionType((byte) 45, "NetBIOS over TCP/IP Datagram Distribution Server");

    public static final DhcpV4OptionType NETBIOS_NODE_TYPE =
            new DhcpV4OptionType((byte) 46, "NetBIOS over TCP/IP Node Type");

    public static final DhcpV4OptionType NETBIOS_SCOPE =
            new DhcpV4OptionType((byte) 47, "NetBIOS over TCP/IP Scope");

    public static final DhcpV4OptionType FONT_SERVERS = new DhcpV4OptionType((byte) 48, "X Window System Font Server");

    /**
     * Codes 49 and 50 fall on either side of a section boundary, but both sit in the same flat
     * registry; the grouping comments have no effect on lookup.
     */
    public static final DhcpV4OptionType X_DISPLAY_MANAGER = new DhcpV4OptionType((byte) 49, "X Window System Display Manager");

    // DHCP Extensions
    public static final DhcpV4OptionType REQUESTED_ADDRESS = new DhcpV4OptionType((byte) 50, "Requested IP Address");

    public static final DhcpV4OptionType LEASE_TIME = new DhcpV4OptionType((byte) 51, "IP address lease time");

    public static final DhcpV4OptionType OPTION_OVERLOAD = new DhcpV4OptionType((byte) 52, "Option overload");

    public static final DhcpV4OptionType MESSAGE_TYPE = new DhcpV4OptionType((byte) 53, "DHCP message type");

    public static final DhcpV4OptionType SERVER_IDENTIFIER = new DhcpV4OptionType((byte) 54, "Server identifier");

    public static final DhcpV4OptionType PARAMETER_REQUEST_LIST =
            new DhcpV4OptionType((byte) 55, "Parameter request list");

    public static final DhcpV4OptionType MESSAGE = new DhcpV4OptionType((byte) 56, "Message");

    /**
     * Like every constant here, this is a shared instance, so code that gets it from
     * getInstance(57) receives this exact object unless register has replaced the entry.
     */
    public static final DhcpV4OptionType MAX_MESSAGE_SIZE = new DhcpV4OptionType((byte) 57, "Maximum DHCP message size");

    public static final DhcpV4OptionType RENEWAL_TIME = new DhcpV4OptionType((byte) 58, "Renew time value");

    public static final DhcpV4OptionType REBINDING_TIME = new DhcpV4OptionType((byte) 59, "Rebinding time value");

    public static final DhcpV4OptionType VENDOR_CLASS_IDENTIFIER =
            new DhcpV4OptionType((byte) 60, "Class-identifier");

    public static final DhcpV4OptionType CLIENT_IDENTIFIER = new DhcpV4OptionType((byte) 61, "Client-identifier");

    public static final DhcpV4OptionType NWIP_DOMAIN_NAME =
            new DhcpV4OptionType((byte) 62, "NetWare/IP Domain Name");

    public static final DhcpV4OptionType NWIP_SUBOPTIONS =
            new DhcpV4OptionType((byte) 63, "NetWare/IP information");

    public static final DhcpV4OptionType NISPLUS_DOMAIN =
            new DhcpV4OptionType((byte) 64, "Network Information Service+ Domain");

    public static final DhcpV4OptionType NISPLUS_SERVER =
            new DhcpV4OptionType((byte) 65, "Network Information Service+ Servers");

    public static final DhcpV4OptionType TFTP_SERVER = new DhcpV4OptionType((byte) 66, "TFTP server name");

    public static final DhcpV4OptionType BOOTFILE = new DhcpV4OptionType((byte) 67, "Bootfile name");

    public static final DhcpV4OptionType MOBILE_IP_HOME_AGENT =
            new DhcpV4OptionType((byte) 68, "Mobile IP Home Agent");

    public static final DhcpV4OptionType SMTP_SERVER =
            new DhcpV4OptionType((byte) 69, "Simple Mail Transport Protocol Server");

    public static final DhcpV4OptionType POP3_SERVER =
            new DhcpV4OptionType((byte) 70, "Post Office Protocol Server");

    public static final DhcpV4OptionType NNTP_SERVER =
            new DhcpV4OptionType((byte) 71, "Network News Transport Protocol Server");

    public static final DhcpV4OptionType WWW_SERVER =
            new DhcpV4OptionType((byte) 72, "Default World Wide Web Server");

    public static final DhcpV4OptionType FINGER_SERVER =
            new DhcpV4OptionType((byte) 73, "Default Finger Server");

    public static final DhcpV4OptionType IRC_SERVER =
            new DhcpV4OptionType((byte) 74, "Default Internet Relay Chat Server");

    public static final DhcpV4OptionType STREETTALK_SERVER =
            new DhcpV4OptionType((byte) 75, "StreetTalk Server");

    /**
     * This is the highest contiguous code. Codes 77 through 254 have no constant, so getInstance
     * returns an "unknown" instance for them unless a caller has registered one.
     */
    public static final DhcpV4OptionType STDA_SERVER =
            new DhcpV4OptionType((byte) 76, "StreetTalk Directory Assistance Server");

    /**
     * 255 does not fit in a signed byte, so the cast wraps it to -1. The stored value and the
     * registry key are therefore -1, and valueAsString turns that back into "255".
     */
    public static final DhcpV4OptionType END = new DhcpV4OptionType((byte) 255, "End");

    /**
     * Shared by every caller through getInstance and register. HashMap rounds the requested 80 up
     * to a table of 128 buckets, which resize at 96 entries under the default 0.75 load factor.
     * The 78 built-in entries, codes 0 to 76 plus 255, therefore fit without a resize.
     */
    private static final Map<Byte, DhcpV4OptionType> registry = new HashMap<>(80);

    static {
        // This block relies on textual order. The constants above and the registry field are
        // initialized first, so each value() call here sees a constructed object. Moving the block
        // above those declarations would make it dereference null fields.
        registry.put(PAD.value(), PAD);
        registry.put(SUBNET_MASK.value(), SUBNET_MASK);
        registry.put(TIME_OFFSET.value(), TIME_OFFSET);
        registry.put(ROUTERS.value(), ROUTERS);
        registry.put(TIME_SERVERS.value(), TIME_SERVERS);
        registry.put(NAME_SERVERS.value(), NAME_SERVERS);
        registry.put(DOMAIN_NAME_SERVERS.value(), DOMAIN_NAME_SERVERS);
        registry.put(LOG_SERVERS.value(), LOG_SERVERS);
        registry.put(COOKIE_SERVERS.value(), COOKIE_SERVERS);
        registry.put(LPR_SERVERS.value(), LPR_SERVERS);
        registry.put(IMPRESS_SERVERS.value(), IMPRESS_SERVERS);
        registry.put(RESOURCE_LOCATION_SERVERS.value(), RESOURCE_LOCATION_SERVERS);
        registry.put(HOST_NAME.value(), HOST_NAME);
        registry.put(BOOT_SIZE.value(), BOOT_SIZE);
        registry.put(MERIT_DUMP.value(), MERIT_DUMP);
        registry.put(DOMAIN_NAME.value(), DOMAIN_NAME);
        registry.put(SWAP_SERVER.value(), SWAP_SERVER);
        registry.put(ROOT_PATH.value(), ROOT_PATH);
        registry.put(EXTENSIONS_PATH.value(), EXTENSIONS_PATH);
        registry.put(IP_FORWARDING.value(), IP_FORWARDING);
        registry.put(NON_LOCAL_SOURCE_ROUTING.value(), NON_LOCAL_SOURCE_ROUTING);
        registry.put(POLICY_FILTER.value(), POLICY_FILTER);
        registry.put(MAX_DGRAM_REASSEMBLY.value(), MAX_DGRAM_REASSEMBLY);
        registry.put(DEFAULT_IP_TTL.value(), DEFAULT_IP_TTL);
        registry.put(PATH_MTU_AGING_TIMEOUT.value(), PATH_MTU_AGING_TIMEOUT);
        registry.put(PATH_MTU_PLATEAU_TABLE.value(), PATH_MTU_PLATEAU_TABLE);
        registry.put(INTERFACE_MTU.value(), INTERFACE_MTU);
        registry.put(ALL_SUBNETS_LOCAL.value(), ALL_SUBNETS_LOCAL);
        registry.put(BROADCAST_ADDRESS.value(), BROADCAST_ADDRESS);
        registry.put(PERFORM_MASK_DISCOVERY.value(), PERFORM_MASK_DISCOVERY);
        registry.put(MASK_SUPPLIER.value(), MASK_SUPPLIER);
        registry.put(ROUTER_DISCOVERY.value(), ROUTER_DISCOVERY);
        registry.put(ROUTER_SOLICITATION_ADDRESS.value(), ROUTER_SOLICITATION_ADDRESS);
        registry.put(STATIC_ROUTES.value(), STATIC_ROUTES);
        registry.put(TRAILER_ENCAPSULATION.value(), TRAILER_ENCAPSULATION);
        registry.put(ARP_CACHE_TIMEOUT.value(), ARP_CACHE_TIMEOUT);
        registry.put(IEEE802_3_ENCAPSULATION.value(), IEEE802_3_ENCAPSULATION);
        registry.put(DEFAULT_TCP_TTL.value(), DEFAULT_TCP_TTL);
        registry.put(TCP_KEEPALIVE_INTERVAL.value(), TCP_KEEPALIVE_INTERVAL);
        registry.put(TCP_KEEPALIVE_GARBAGE.value(), TCP_KEEPALIVE_GARBAGE);
        registry.put(NIS_SERVICE_DOMAIN.value(), NIS_SERVICE_DOMAIN);
        registry.put(NIS_SERVERS.value(), NIS_SERVERS);
        registry.put(NTP_SERVERS.value(), NTP_SERVERS);
        registry.put(VENDOR_ENCAPSULATED_OPTIONS.value(), VENDOR_ENCAPSULATED_OPTIONS);
        registry.put(NETBIOS_NAME_SERVERS.value(), NETBIOS_NAME_SERVERS);
        registry.put(NETBIOS_DD_SERVER.value(), NETBIOS_DD_SERVER);
        registry.put(NETBIOS_NODE_TYPE.value(), NETBIOS_NODE_TYPE);
        registry.put(NETBIOS_SCOPE.value(), NETBIOS_SCOPE);
        registry.put(FONT_SERVERS.value(), FONT_SERVERS);
        registry.put(X_DISPLAY_MANAGER.value(), X_DISPLAY_MANAGER);
        registry.put(REQUESTED_ADDRESS.value(), REQUESTED_ADDRESS);
        registry.put(LEASE_TIME.value(), LEASE_TIME);
        registry.put(OPTION_OVERLOAD.value(), OPTION_OVERLOAD);
        registry.put(MESSAGE_TYPE.value(), MESSAGE_TYPE);
        registry.put(SERVER_IDENTIFIER.value(), SERVER_IDENTIFIER);
        registry.put(PARAMETER_REQUEST_LIST.value(), PARAMETER_REQUEST_LIST);
        registry.put(MESSAGE.value(), MESSAGE);
        registry.put(MAX_MESSAGE_SIZE.value(), MAX_MESSAGE_SIZE);
        registry.put(RENEWAL_TIME.value(), RENEWAL_TIME);
        registry.put(REBINDING_TIME.value(), REBINDING_TIME);
        registry.put(VENDOR_CLASS_IDENTIFIER.value(), VENDOR_CLASS_IDENTIFIER);
        registry.put(CLIENT_IDENTIFIER.value(), CLIENT_IDENTIFIER);
        registry.put(NWIP_DOMAIN_NAME.value(), NWIP_DOMAIN_NAME);
        registry.put(NWIP_SUBOPTIONS.value(), NWIP_SUBOPTIONS);
        registry.put(NISPLUS_DOMAIN.value(), NISPLUS_DOMAIN);
        registry.put(NISPLUS_SERVER.value(), NISPLUS_SERVER);
        registry.put(TFTP_SERVER.value(), TFTP_SERVER);
        registry.put(BOOTFILE.value(), BOOTFILE);
        registry.put(MOBILE_IP_HOME_AGENT.value(), MOBILE_IP_HOME_AGENT);
        registry.put(SMTP_SERVER.value(), SMTP_SERVER);
        registry.put(POP3_SERVER.value(), POP3_SERVER);
        registry.put(NNTP_SERVER.value(), NNTP_SERVER);
        registry.put(WWW_SERVER.value(), WWW_SERVER);
        registry.put(FINGER_SERVER.value(), FINGER_SERVER);
        registry.put(IRC_SERVER.value(), IRC_SERVER);
        registry.put(STREETTALK_SERVER.value(), STREETTALK_SERVER);
        registry.put(STDA_SERVER.value(), STDA_SERVER);
        // Stored under the key -1, the wrapped form of 255. A caller that passes (byte) 255 or
        // (byte) -1 to getInstance finds this entry.
        registry.put(END.value(), END);
    }

    /**
     * Public, so callers can build codes that have no constant here, for example before passing
     * them to register.
     */
    public DhcpV4OptionType(Byte value, String name) {
        super(value, name);
    }

    /**
     * Takes the code as a boxed Byte. The key lookup uses Byte equality, so any Byte with the same
     * numeric value finds the entry, whether or not it is the same object.
     */
    public static DhcpV4OptionType getInstance(Byte value) {
        // containsKey is checked before get, so a known code returns the shared constant. The
        // fallback below is reached only for codes that have no entry.
        if (registry.containsKey(value)) {
            return registry.get(value);
        }
        // Built on each call and never stored. Two lookups of an unknown code, such as 100, return
        // two separate objects, and the registry does not grow.
        return new DhcpV4OptionType(value, "unknown");
    }

    /**
     * Puts the type under its code and returns whatever was there before, or null if the code was
     * new. A type built with byte 53 would replace MESSAGE_TYPE, and every later getInstance(53)
     * would return the new object. The returned old value is the only way to recover the replaced
     * entry.
     */
    public static DhcpV4OptionType register(DhcpV4OptionType type) {
        return registry.put(type.value(), type);
    }

    /**
     * Overrides the inherited text form so codes above 127 do not print as negative numbers.
     */
    @Override
    public String valueAsString() {
        // The Byte unboxes and sign-extends to an int, and masking with 0xff keeps only the low 8
        // bits. END's -1 becomes 255, and 53 stays 53. Without the mask, END would print as "-1".
        return String.valueOf(value() & 0xff);
    }

    /**
     * Ordering uses the signed byte, not the unsigned number that valueAsString shows. Code 255 is
     * stored as -1, so it sorts before code 0.
     */
    @Override
    public int compareTo(DhcpV4OptionType o) {
        // Byte.compareTo returns the difference of the signed values. END.compareTo(PAD) is -1 - 0
        // = -1, so END orders before PAD, while ROUTERS.compareTo(SUBNET_MASK) is 3 - 1 = 2.
        return value().compareTo(o.value());
    }

}
