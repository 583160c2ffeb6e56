/*
 * Parses one server route from an 8-byte slice of raw data, an IPv4 address followed by its
 * netmask. newRoute first checks that the slice fits inside the array, and the constructor then
 * rejects any length other than 8 with IllegalRawDataException.
 */
package com.zalvono.vpnplus.core;

import java.net.Inet4Address;

import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.util.ByteArrays;

public class ServerRoute {

    private final Inet4Address ip;
    private final Inet4Address netmask;

    public static ServerRoute newRoute(final byte[] rawData, int offset, int length) throws IllegalRawDataException {
        ByteArrays.validateBounds(rawData, offset, length);
        return new ServerRoute(rawData, offset, length);
    }

    private ServerRoute(byte[] rawData, int offset, int length) throws IllegalRawDataException {
        if (length != 8) {
            throw new IllegalRawDataException("The data is incorrect to build server route");
        }
        this.ip = ByteArrays.getInet4Address(rawData, offset);
        // The netmask starts right after the 4 address bytes. For example, offset 10 reads the
        // address from bytes 10 to 13 and the mask from bytes 14 to 17.
        this.netmask = ByteArrays.getInet4Address(rawData, offset + 4);


    }

    public Inet4Address getIp() {
        return ip;
    }

    public Inet4Address getNetmask() {
        return netmask;
    }

}
