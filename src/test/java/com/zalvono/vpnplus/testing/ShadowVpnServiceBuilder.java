/*
 * Robolectric runs these methods in place of VpnService.Builder's own. Each call writes what the
 * app set into static fields, because tests cannot reach the shadow instance. reset must run
 * before the app builds its interface, since the statics carry over between tests and
 * interfaceFile stays null until reset sets it.
 */
package com.zalvono.vpnplus.testing;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The VPN interface is a device: this host-side stand-in records what the app set on the builder
 * and gives a descriptor over a file that plays the interface (the app reads the packets written
 * into it and writes what comes back after them).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /**
     * Copy-on-write lists and volatile fields let the app's thread write values that a test thread
     * reads without locking.
     */
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static volatile int mtu;
    public static volatile String session;
    /**
     * Only reset sets this, so establish relies on reset having run first.
     */
    public static volatile File interfaceFile;

    /**
     * Robolectric injects the real builder here. Each method returns it so the app's chained
     * builder calls keep going.
     */
    @RealObject
    private VpnService.Builder realBuilder;

    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        mtu = 0;
        session = null;
        try {
            // Each reset makes a new empty temp file, so packets written in one test are never
            // read in the next.
            interfaceFile = File.createTempFile("tun", ".bin");
            interfaceFile.deleteOnExit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        ShadowVpnServiceBuilder.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        ShadowVpnServiceBuilder.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        dnsServers.add(address.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        // The InetAddress form delegates to the string form, so routes added either way are
        // recorded as the same text.
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Opened read-write because the app both reads packets from the descriptor and writes
        // replies to it. Every establish opens a new descriptor over the same file.
        return ParcelFileDescriptor.open(interfaceFile, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
