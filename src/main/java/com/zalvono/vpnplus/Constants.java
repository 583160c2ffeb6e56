/*
 * Holds shared constants: intent action strings, connection settings, authentication error codes,
 * tunnel packet sizes and timeouts, notification identifiers, the privacy link and a history cap.
 * All of them are static final primitives or string literals, so Java inlines them into calling
 * classes at compile time, and changing a value means recompiling every user.
 */
package com.zalvono.vpnplus;

public class Constants {
    ////////////////////////////////////////////////////////////////
    // Action
    public static final String ACTION_CONNECT = "com.zalvono.vpnplus.CONNECT";
    /**
     * Both SSL VPN actions are prefixed with the app package so other apps' intent actions cannot
     * collide with them.
     */
    public static final String ACTION_SSL_VPN_CONNECT = "com.zalvono.vpnplus.sslvpn.CONNECT";
    public static final String ACTION_SSL_VPN_DISCONNECT = "com.zalvono.vpnplus.sslvpn.DISCONNECT";
    public static final String ACTION_WELCOME = "com.zalvono.vpnplus.WELCOME";
    public static final String ACTION_SERVICE_BIND = "com.zalvono.vpnplus.SERVICE_BIND";

    ////////////////////////////////////////////////////////////////
    // Config
    public static final int VPN_PLUS_DEFAULT_PORT = 443;
    public static final int CONNECTION_TCP = 0;

    /**
     * Authentication error codes live in two groups here (9 and 201 to 203), so a new code must
     * not reuse any of these values.
     */
    public static final int ERR_AUTH_FAILED = 9;

    ////////////////////////////////////////////////////////////////
    // Authentication
    public static final int CLIENT_AUTHTYPE_SYNO_SESSION = 5;

    public static final int ERROR_DUPLICATE_LOGIN = 201;
    public static final int ERR_SYNO_EXCEED_LICENSE_LIMITATION = 202;
    public static final int ERR_KICKED_OUT_BY_SERVER = 203;

    ////////////////////////////////////////////////////////////////
    // Vpn
    public static final int MAX_KEEPALIVE_SIZE = 512;
    public static final int KEEP_ALIVE_MAGIC = -1;
    public static final int HTTP_PACK_RAND_SIZE_MAX = 1000;
    public static final int TIMEOUT_SECOND = 15;
    /**
     * Four bytes is the size of a Java int, so one length prefix fits in a single int.
     */
    public static final int PACKET_LENGTH_SIZE = 4;
    /**
     * A SHA-1 digest is always 20 bytes long.
     */
    public static final int SHA1_DIGEST_LENGTH = 20;
    public static final int INTERFACE_MTU = 1450;
    public static final int AUTO_RECONNECT_CONNECTING_THRESHOLD = 10;

    ////////////////////////////////////////////////////////////////
    // Request Code
    public static final int REQUEST_CODE_SSL_VPN_DISCONNECT = 0;
    ////////////////////////////////////////////////////////////////
    // Notification ID
    public static final int NOTIFICATION_ID_VPN_STATUS = 1;

    public static final String CHANNEL_ID_STATUS = "status";

    public static final String PRIVACY_STATEMENT_LINK = "https://www.vendor.example/company/legal/privacy";

    /**
     * At most 100 history entries are kept.
     */
    public static final int HISTORY_LOG_MAX_NUM = 100;
}
