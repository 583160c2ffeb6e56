/*
 * Holds login credentials and derives the server's host and port by parsing the address as an
 * https URI. Every access re-parses the address. A static check tells whether an address is an
 * IPv4-mapped IPv6 literal.
 */
package com.zalvono.vpnplus.core

import android.text.TextUtils
import com.zalvono.vpnplus.Constants
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern

class LoginData(val serverAddress: String, val username: String, val password: String, val otpCode: String?) {

    var sessionId: String? = null

    /**
     * Valid only when parsing yields a non-empty host, so an unparsable address counts as invalid.
     */
    val isServerInfoValid: Boolean
        get() = !TextUtils.isEmpty(hostname)

    val hostname: String?
        get() = baseURI?.host

    val port: Int
        get() {
            val uri = baseURI
            return if (uri != null) {
                // URI reports -1 when no port is given, so "host:8443" gives 8443 and "host" gives
                // the default.
                if (uri.port == -1) Constants.VPN_PLUS_DEFAULT_PORT else uri.port
            } else Constants.VPN_PLUS_DEFAULT_PORT
        }

    val baseURI: URI?
        get() = try {
            // The scheme prefix lets URI split a bare "host:port" into host and port.
            URI("https://$serverAddress")
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            null
        }

    companion object {
        // Matches an IPv4-mapped IPv6 address (::ffff:a.b.c.d), optionally bracketed and with a port
        @JvmStatic
        fun hasIPv4MappingAddress(serverAddress: String?): Boolean {
            if (serverAddress == null) return false
            val m = Pattern.compile("^\\[?::[fF]{4}:((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))\\]?(:\\d{1,5})?$")
                .matcher(serverAddress)

            if (m.find()) {
                for (i in 2..5) {
                    val t = m.group(i) ?: return false
                    if (Integer.parseInt(t) > 255) {
                        return false
                    }
                }
                return true
            }
            return false
        }
    }

}
