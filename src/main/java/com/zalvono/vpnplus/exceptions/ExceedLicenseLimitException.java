/*
 * Checked message-only exception; ErrorDescriptor shows it as the maximum-connections-reached
 * error.
 */
package com.zalvono.vpnplus.exceptions;

public class ExceedLicenseLimitException extends Exception {

    private static final long serialVersionUID = -467498426745505553L;

    public ExceedLicenseLimitException(String msg) {
        super(msg);
    }
}
