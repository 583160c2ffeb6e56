/*
 * Checked message-only exception; ErrorDescriptor has no branch, so it gets unknown-error text.
 */
package com.zalvono.vpnplus.exceptions;

public class UnknownException extends Exception {

    private static final long serialVersionUID = -2405136447537771386L;

    public UnknownException(String msg) {
        super(msg);
    }
}
