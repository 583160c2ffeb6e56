/*
 * Pins down the static helpers in Utils: which ApiException codes mean a one-time code is needed,
 * which failures stop auto-reconnect, how version strings compare, netmask and subnet arithmetic,
 * and SHA-1 hashing. ApiException's string resource per code is checked here as well.
 */
package com.zalvono.vpnplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.exceptions.ApiException;
import com.zalvono.vpnplus.exceptions.KickedOutException;
import com.zalvono.vpnplus.exceptions.NoPermissionException;
import com.zalvono.vpnplus.net.api.ApiAuth;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ClosedChannelException;
import java.security.MessageDigest;

import javax.net.ssl.SSLPeerUnverifiedException;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.timeout.ReadTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void otpIsAskedForTheOneTimeCodeErrorsOnly() {
        // Codes 403, 404 and 406 ask for a one-time code; 400 does not.
        assertTrue(Utils.needOtpVerification(new ApiException(new ApiAuth(), 403, "")));
        assertTrue(Utils.needOtpVerification(new ApiException(new ApiAuth(), 404, "")));
        assertTrue(Utils.needOtpVerification(new ApiException(new ApiAuth(), 406, "")));
        assertFalse(Utils.needOtpVerification(new ApiException(new ApiAuth(), 400, "")));
    }

    @Test
    public void loginErrorsHaveTheirOwnTexts() {
        // 400 maps to the account and password text; a code with no own text, such as 407, falls
        // back to the unknown error.
        assertEquals(R.string.error_account_password, new ApiException(new ApiAuth(), 400, "").getResId());
        assertEquals(R.string.error_unknown, new ApiException(new ApiAuth(), 407, "").getResId());
    }

    @Test
    public void onlyRefusalsStopAutoReconnect() {
        // Refusals by the server or the certificate check stop reconnecting; plain I/O failures,
        // closed channels, read timeouts and a null cause do not.
        assertTrue(Utils.isNotReconnectableCause(new ApiException(new ApiAuth(), 400, "")));
        assertTrue(Utils.isNotReconnectableCause(new NoPermissionException("")));
        assertTrue(Utils.isNotReconnectableCause(new KickedOutException("")));
        assertTrue(Utils.isNotReconnectableCause(new SSLPeerUnverifiedException("")));
        assertFalse(Utils.isNotReconnectableCause(null));
        assertFalse(Utils.isNotReconnectableCause(new IOException()));
        assertFalse(Utils.isNotReconnectableCause(new ClosedChannelException()));
        assertFalse(Utils.isNotReconnectableCause(ReadTimeoutException.INSTANCE));
    }

    @Test
    public void updateIsNeededOnlyForAHigherVersion() {
        assertTrue(Utils.needUpdateApp("1.2.0"));
        assertTrue(Utils.needUpdateApp("1.1.0.1"));
        // 1.10 counts as newer, so parts are compared as numbers (10 > 1), not as text.
        assertTrue(Utils.needUpdateApp("1.10"));
        assertFalse(Utils.needUpdateApp("1.1.0"));
        assertFalse(Utils.needUpdateApp("1.0.9"));
        // A version that is not numeric never triggers an update.
        assertFalse(Utils.needUpdateApp("beta"));
    }

    @Test
    public void addressArithmetic() throws Exception {
        assertEquals(24, Utils.convertNetmaskToCIDR(InetAddress.getByName("255.255.255.0")));
        assertEquals(0, Utils.convertNetmaskToCIDR(InetAddress.getByName("0.0.0.0")));
        InetAddress mask = InetAddress.getByName("255.255.255.0");
        assertTrue(Utils.isOnTheSameSubnet(InetAddress.getByName("198.18.0.9"), InetAddress.getByName("198.18.0.2"), mask));
        assertFalse(Utils.isOnTheSameSubnet(InetAddress.getByName("198.18.1.9"), InetAddress.getByName("198.18.0.2"), mask));
        // A null address gives false instead of throwing.
        assertFalse(Utils.isOnTheSameSubnet(InetAddress.getByName("198.18.0.9"), null, mask));
    }

    @Test
    public void digests() throws Exception {
        assertEquals(20, Utils.getDigestLength("SHA1"));
        // sha1Data must match the JDK's SHA-1 of the UTF-8 bytes of "abc".
        assertEquals(ByteBufUtil.hexDump(MessageDigest.getInstance("SHA-1").digest("abc".getBytes("UTF-8"))),
                ByteBufUtil.hexDump(Utils.sha1Data("abc")));
        // In this test environment the argument comes back as the host name.
        assertEquals("fallback", Utils.getHostName("fallback"));
    }
}
