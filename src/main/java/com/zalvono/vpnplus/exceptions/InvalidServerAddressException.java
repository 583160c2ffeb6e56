/*
 * Checked message-only exception; ErrorDescriptor shows it as the invalid domain-name-or-IP error.
 */
package com.zalvono.vpnplus.exceptions;

public class InvalidServerAddressException extends Exception {

    private static final long serialVersionUID = 8758714697864102335L;

    public InvalidServerAddressException(String msg) {
        super(msg);
    }
}
