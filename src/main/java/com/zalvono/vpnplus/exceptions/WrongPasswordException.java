/*
 * Checked exception signalling a wrong password; callers must catch or declare it, and it carries
 * only a message.
 */
package com.zalvono.vpnplus.exceptions;

public class WrongPasswordException extends Exception {

	// ========================================
	// Constants
	// ========================================

	private static final long serialVersionUID = 8622991425454264039L;

	public WrongPasswordException(String msg){
		super(msg);
	}

}
