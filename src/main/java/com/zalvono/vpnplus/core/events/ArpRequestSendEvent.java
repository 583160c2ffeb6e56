/*
 * Carries the IPv4 address to resolve. ArpHandler receives it as a pipeline user event and
 * broadcasts an ARP request for that address.
 */
package com.zalvono.vpnplus.core.events;

import java.net.InetAddress;

public class ArpRequestSendEvent extends TunnelEvent {
    private InetAddress dstIp;

    public static ArpRequestSendEvent newEvent(InetAddress ip){
        return new ArpRequestSendEvent(ip);
    }
    private ArpRequestSendEvent(InetAddress ip){
        this.dstIp = ip;
    }

    public InetAddress getDstIp() {
        return dstIp;
    }
}
