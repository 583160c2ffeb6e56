/*
 * Checked message-only exception; ErrorDescriptor shows it as the client-update-required error.
 */
package com.zalvono.vpnplus.exceptions;

public class NeedUpdateException extends Exception {

    private static final long serialVersionUID = -1372452070964803946L;

    public NeedUpdateException(String msg) {
        super(msg);
    }
}
