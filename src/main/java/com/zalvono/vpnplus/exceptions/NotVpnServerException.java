/*
 * Checked message-only exception; ErrorDescriptor shows it as the not-a-VPN-server error.
 */
package com.zalvono.vpnplus.exceptions;

public class NotVpnServerException extends Exception {

    private static final long serialVersionUID = 7817993197638004116L;

    public NotVpnServerException(String msg) {
        super(msg);
    }
}
