/*
 * Checks how LoginData splits a server address into host and port and decides whether it is valid.
 * It also checks the static test for IPv4-mapped IPv6 text, with brackets, with a port and with
 * null.
 */
package com.zalvono.vpnplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDataTest {

    @Test
    public void serverAddressGivesHostAndPort() {
        // The port after the colon is kept and the /portal path is dropped from the host.
        LoginData withPort = new LoginData("vpn.example.com:8443/portal", "a", "p", null);
        assertEquals("vpn.example.com", withPort.getHostname());
        assertEquals(8443, withPort.getPort());
        assertTrue(withPort.isServerInfoValid());

        // With no port given, 443 is used.
        assertEquals(443, new LoginData("10.0.0.1", "a", "p", null).getPort());
        // A character such as ^ makes the server address invalid.
        assertFalse(new LoginData("bad host^name", "a", "p", null).isServerInfoValid());
    }

    @Test
    public void ipv4MappedAddressesAreFound() {
        assertTrue(LoginData.hasIPv4MappingAddress("::ffff:192.168.1.1"));
        // Hex case does not matter, and brackets with a trailing port are still recognised.
        assertTrue(LoginData.hasIPv4MappingAddress("[::FFFF:10.0.0.1]:443"));
        // 300 is outside an octet's range, so the embedded IPv4 part is rejected.
        assertFalse(LoginData.hasIPv4MappingAddress("::ffff:300.1.1.1"));
        assertFalse(LoginData.hasIPv4MappingAddress("192.168.1.1"));
        // Null gives false instead of throwing.
        assertFalse(LoginData.hasIPv4MappingAddress(null));
    }
}
