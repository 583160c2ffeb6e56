/*
 * Tunnel event that holds a ParcelFileDescriptor. It is built only through the static factory, and
 * its getter returns the stored reference as is, null included.
 */
package com.zalvono.vpnplus.core.events;

import android.os.ParcelFileDescriptor;

public class PacketHandlingStartEvent extends TunnelEvent {
    private ParcelFileDescriptor pfd;

    public static PacketHandlingStartEvent newEvent(ParcelFileDescriptor pfd){
        return new PacketHandlingStartEvent(pfd);
    }

    private PacketHandlingStartEvent(ParcelFileDescriptor pfd){
        this.pfd = pfd;
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        return pfd;
    }
}
