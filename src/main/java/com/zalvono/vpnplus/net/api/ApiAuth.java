/*
 * Declares the parameter names, method names, versions and error codes used to build and read
 * calls to the authentication web API. A lookup table filled in the constructor maps a few auth
 * error codes to their own messages, and errorStringRes consults that table first and otherwise
 * defers to the base class.
 */
package com.zalvono.vpnplus.net.api;

import android.util.SparseIntArray;

import com.zalvono.vpnplus.R;

/**
 * Implements authentication webapi.
 */
public class ApiAuth extends BaseWebApi {
    public static final String API = "SYNO.API.Auth";
    public static final String ENABLE_DEVICE_TOKEN = "enable_device_token";
    public static final String SZ_DEVICE_NAME = "device_name";
    public static final String SZ_DEVICE_ID = "device_id";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String PASSWORD = "passwd";
    public static final String ACCOUNT = "account";
    public static final String SESSION = "session";
    public static final String OTP_CODE = "otp_code";
    public static final String CLIENT_TIME = "client_time";

    /**
     * Error codes the service reports for this API: 101 for a malformed request, and 400 to 411
     * for login and account failures.
     */
    public static final int WEBAPI_ERROR_BAD_REQUEST             = 101;
    public static final int WEBAPI_AUTH_ERR_INVALID              = 400;
    public static final int WEBAPI_AUTH_ERR_DISABLED             = 401;
    public static final int WEBAPI_AUTH_ERR_PRIVILEGE            = 402;
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE          = 403;
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID          = 404;
    public static final int WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID  = 405;
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED         = 406;
    public static final int WEBAPI_AUTH_ERR_MAX_TRIES            = 407;
    public static final int WEBAPI_LDAP_ERR_PWD_EXPIRED_CANT_CHANGE = 408;
    public static final int WEBAPI_LDAP_ERR_PWD_EXPIRED          = 409;
    public static final int WEBAPI_LDAP_ERR_PWD_MUST_CHANGE      = 410;
    public static final int WEBAPI_LDAP_ERR_ACCOUNT_LOCKED       = 411;

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;

    /**
     * Maps error code to string resource id, and reads 0 for any code that was never put.
     */
    private SparseIntArray mAuthMap = new SparseIntArray();

    /**
     * Maps the codes that have a message of their own, with the texts the error dialog gives them.
     */
    public ApiAuth() {
        mAuthMap.put(WEBAPI_AUTH_ERR_INVALID, R.string.error_account_password);
        mAuthMap.put(WEBAPI_AUTH_ERR_DISABLED, R.string.error_account_disabled);
        mAuthMap.put(WEBAPI_AUTH_ERR_OTP_REQUIRE, R.string.error__login__otp_required__action);
        mAuthMap.put(WEBAPI_AUTH_ERR_OTP_INVALID, R.string.error__login__otp_incorrect__action);
        // An enforced one-time-code setup shows the same message as a required one-time code.
        mAuthMap.put(WEBAPI_AUTH_ERR_OTP_ENFORCED, R.string.error__login__otp_required__action);
    }

    @Override
    public String name() {
        return API;
    }

    @Override
    public int errorStringRes(int errorCode) {
        // SparseIntArray.get returns 0 for a missing key, so only a code with a stored positive
        // resource id is treated as mapped. For example, 407 has no entry, reads 0 and goes to the
        // base class, while 400 returns the account-password message.
        if(mAuthMap.get(errorCode)>0){
            return mAuthMap.get(errorCode);
        }
        return super.errorStringRes(errorCode);
    }
}
