/*
 * Static helpers for the VPN client. They sort failures and API errors into cases (a one-time code
 * is needed, or reconnecting won't help) and compare the app's version with a server minimum. They
 * also do netmask and subnet arithmetic on raw address bytes, compute SHA-1 and digest sizes,
 * close resources quietly and read the device host name. The app's version string is the only
 * state they hold.
 */
package com.zalvono.vpnplus.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zalvono.vpnplus.exceptions.ApiException;
import com.zalvono.vpnplus.exceptions.DuplicateLoginException;
import com.zalvono.vpnplus.exceptions.ExceedLicenseLimitException;
import com.zalvono.vpnplus.exceptions.InvalidServerAddressException;
import com.zalvono.vpnplus.exceptions.KickedOutException;
import com.zalvono.vpnplus.exceptions.NeedUpdateException;
import com.zalvono.vpnplus.exceptions.NoPermissionException;
import com.zalvono.vpnplus.exceptions.NotVpnServerException;
import com.zalvono.vpnplus.exceptions.SocketNotProtectedException;
import com.zalvono.vpnplus.exceptions.UnknownException;
import com.zalvono.vpnplus.net.api.ApiAuth;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import retrofit2.HttpException;

public class Utils {

    /**
     * Compared by needUpdateApp against the version the server requires.
     */
    private static final String APP_VERSION = "1.1.0";

    /**
     * The login errors that ErrorDescriptor words as one-time-code errors.
     */
    public static boolean needOtpVerification(ApiException e) {
        int error = e.getError();
        return error == ApiAuth.WEBAPI_AUTH_ERR_OTP_REQUIRE
                || error == ApiAuth.WEBAPI_AUTH_ERR_OTP_INVALID
                || error == ApiAuth.WEBAPI_AUTH_ERR_OTP_ENFORCED;
    }

    public static int convertNetmaskToCIDR(InetAddress netmask) {
        int cidr = 0;
        for (byte b : netmask.getAddress()) {
            cidr += Integer.bitCount(b & 0xFF);
        }
        return cidr;
    }

    /**
     * Failures that a retry can't mend: refusals of the web API or the tunnel, a wrong server and
     * an untrusted certificate. I/O failures and timeouts are left to auto reconnect.
     */
    public static boolean isNotReconnectableCause(Throwable cause) {
        return cause instanceof ApiException
                || cause instanceof HttpException
                || cause instanceof InvalidServerAddressException
                || cause instanceof NotVpnServerException
                || cause instanceof NeedUpdateException
                || cause instanceof SocketNotProtectedException
                || cause instanceof NoPermissionException
                || cause instanceof DuplicateLoginException
                || cause instanceof ExceedLicenseLimitException
                || cause instanceof KickedOutException
                || cause instanceof UnknownException
                || cause instanceof SSLHandshakeException
                || cause instanceof SSLPeerUnverifiedException;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service and no active network both count as offline.
        return info != null && info.isConnected();
    }

    /**
     * Compares the server's dotted minimum version with this app's, number by number.
     */
    public static boolean needUpdateApp(String requiredVersion) {
        try {
            String[] required = requiredVersion.split("\\.");
            String[] current = APP_VERSION.split("\\.");
            // Missing parts count as 0, and the first unequal part decides. Against 1.1.0, a
            // required 1.2 gives 2 > 1, so true; 1.1 ties on all three parts, so false.
            for (int i = 0; i < Math.max(required.length, current.length); i++) {
                int r = i < required.length ? Integer.parseInt(required[i].trim()) : 0;
                int c = i < current.length ? Integer.parseInt(current[i]) : 0;
                if (r != c) {
                    return r > c;
                }
            }
        } catch (RuntimeException e) {
            // A non-numeric part or a null version ends up here, and the method then reports that
            // no update is needed.
            e.printStackTrace();
        }
        return false;
    }

    public static int getDigestLength(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).getDigestLength();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is the caller's mistake, so it is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    public static ByteBuf sha1Data(String data) {
        try {
            // Hashes the UTF-8 bytes and wraps the digest array without copying it.
            return Unpooled.wrappedBuffer(MessageDigest.getInstance("SHA1").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                // Nulls are skipped and every close failure is swallowed, so one failing resource
                // doesn't stop the rest from closing.
                if (resource != null) {
                    resource.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public static boolean isOnTheSameSubnet(InetAddress ip1, InetAddress ip2, InetAddress netmask) {
        if (ip1 == null || ip2 == null || netmask == null) {
            return false;
        }
        byte[] a = ip1.getAddress();
        byte[] b = ip2.getAddress();
        byte[] m = netmask.getAddress();
        // An IPv4 and an IPv6 address, or a mask of the other family, never match.
        if (a.length != b.length || a.length != m.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & m[i]) != (b[i] & m[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The device's host name, Android's net.hostname system property.
     */
    public static String getHostName(String defValue) {
        try {
            // SystemProperties is a hidden class, so it is reached by reflection. Any failure
            // there, or an empty value, falls back to defValue.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String hostName = (String) get.invoke(null, "net.hostname");
            return TextUtils.isEmpty(hostName) ? defValue : hostName;
        } catch (Exception e) {
            return defValue;
        }
    }
}
