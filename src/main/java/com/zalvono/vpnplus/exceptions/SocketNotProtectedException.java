/*
 * Checked message-only exception; ErrorDescriptor shows it as the VPN-start-failed error.
 */
package com.zalvono.vpnplus.exceptions;

public class SocketNotProtectedException extends Exception {

    private static final long serialVersionUID = -767133990002644656L;

    public SocketNotProtectedException(String msg) {
        super(msg);
    }
}
