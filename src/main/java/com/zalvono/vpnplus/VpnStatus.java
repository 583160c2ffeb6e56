/*
 * Holds the global connection state in static fields (status, server address, user name and start
 * time) and tells registered listeners about status changes. A listener added through
 * addVpnStatusListener is called at once with the current status, so it never waits for the next
 * change. setStatus stores the new value and then calls every listener. The IP is not stored here;
 * it is read from TapInterface each time.
 */
package com.zalvono.vpnplus;

import android.content.Context;

import com.zalvono.vpnplus.core.TapInterface;

import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

public class VpnStatus {

    /**
     * DISCONNECTING has no case of its own in toDisplayString, so it shows its enum name.
     */
    public enum Status {
        DISCONNECTED,
        DISCONNECTED_AND_WAIT_FOR_SERVER,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTING;

        /**
         * Both disconnected states map to the same unavailable text, and CONNECTING and
         * RECONNECTING both show the connecting text followed by three dots.
         */
        public String toDisplayString(Context context) {
            switch (this) {
                case DISCONNECTED:
                    return context.getString(R.string.status_connection_unavailable);
                case CONNECTED:
                    return context.getString(R.string.status_connected);
                case RECONNECTING:
                case CONNECTING:
                    return context.getString(R.string.status_connecting) + "...";
                case DISCONNECTED_AND_WAIT_FOR_SERVER:
                    return context.getString(R.string.status_connection_unavailable);
                default:
                    return toString();
            }
        }
    }

    public interface VpnStatusListener {
        void onStatusChanged(Status status);
    }

    /**
     * Vector makes each add, remove, contains and toArray call synchronized on its own.
     */
    private static List<VpnStatusListener> vpnStatusListeners = new Vector<>();
    private static String address;
    private static String username;
    /**
     * This is the class-load time until setStartTime replaces it.
     */
    private static long startTime = System.currentTimeMillis();
    private static Status status = Status.DISCONNECTED;

    /**
     * Duplicates are skipped through contains, which uses equals. The first callback runs on the
     * caller's thread while the class lock is held.
     */
    public static synchronized void addVpnStatusListener(VpnStatusListener listener) {
        if (!vpnStatusListeners.contains(listener)) {
            vpnStatusListeners.add(listener);
            listener.onStatusChanged(status);
        }
    }

    public static synchronized void removeVpnStatusListener(VpnStatusListener listener) {
        vpnStatusListeners.remove(listener);
    }

    public static String getAddress() {
        return address;
    }

    public static void setAddress(String address) {
        VpnStatus.address = address;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        VpnStatus.username = username;
    }

    public static InetAddress getIp() {
        return TapInterface.interfaceIp;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long startTime) {
        VpnStatus.startTime = startTime;
    }

    public static Status getStatus() {
        return status;
    }

    /**
     * Listeners are called even when the status is unchanged, and they run on the caller's thread.
     * They are called from a copy of the list, so one may add or remove listeners meanwhile.
     */
    public static void setStatus(Status status) {
        VpnStatus.status = status;
        for (VpnStatusListener vpnStatusListener : vpnStatusListeners.toArray(new VpnStatusListener[0])) {
            vpnStatusListener.onStatusChanged(VpnStatus.status);
        }
    }
}
