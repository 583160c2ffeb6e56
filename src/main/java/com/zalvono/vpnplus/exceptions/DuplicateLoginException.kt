/*
 * Plain Exception subclass whose message is always "Duplicate login".
 */
package com.zalvono.vpnplus.exceptions

class DuplicateLoginException : Exception("Duplicate login")
