/*
 * Checked message-only exception; ErrorDescriptor shows it as the kicked-out connection error.
 */
package com.zalvono.vpnplus.exceptions;

public class KickedOutException extends Exception {

    private static final long serialVersionUID = 8287898686752850112L;

    public KickedOutException(String msg) {
        super(msg);
    }
}
