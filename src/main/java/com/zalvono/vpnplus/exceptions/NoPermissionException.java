/*
 * Checked message-only exception; ErrorDescriptor shows it as the no-permission error.
 */
package com.zalvono.vpnplus.exceptions;

public class NoPermissionException extends Exception {

    private static final long serialVersionUID = 8622991425454264039L;

    public NoPermissionException(String msg) {
        super(msg);
    }
}
