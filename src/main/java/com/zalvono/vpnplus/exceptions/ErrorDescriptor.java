/*
 * Turns any throwable into a localized message for the user by testing its type against an ordered
 * if-chain, where the first matching branch wins. Host-resolution, route and connect failures
 * append the exception's localized message in parentheses on a new line. An ApiException is
 * matched on its error code. A code the switch lacks, like any unmatched type, drops to the end,
 * where the throwable is recorded to Firebase and shown as an unknown error with its message. Null
 * input returns null.
 */
package com.zalvono.vpnplus.exceptions;

import android.content.Context;

import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.core.FirebaseAnalyticsUtil;
import com.zalvono.vpnplus.net.api.ApiAuth;

import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit2.HttpException;

public class ErrorDescriptor {
    public static String getErrorDescription(Context context, Throwable throwable) {
        if (throwable == null) {
            return null;
        } else if( throwable instanceof InvalidServerAddressException) {
            return context.getString(R.string.error_domain_name_ip);
        } else if( throwable instanceof ApiException ) {
            // Stays null for codes the switch does not list, which sends the exception to the
            // unknown-error fallback.
            String header = null;
            ApiException api = (ApiException) throwable;
            switch (api.getError()) {
                case ApiAuth.WEBAPI_ERROR_BAD_REQUEST:
                    header = context.getString(R.string.error_not_vpn_server);
                    break;
                case ApiAuth.WEBAPI_AUTH_ERR_OTP_ENFORCED:
                    header = context.getString(R.string.error__login__otp_required__action);
                    break;
                case ApiAuth.WEBAPI_AUTH_ERR_OTP_REQUIRE:
                    header = context.getString(R.string.error__login__otp_required__action);
                    break;
                case ApiAuth.WEBAPI_AUTH_ERR_OTP_INVALID:
                    header = context.getString(R.string.error__login__otp_incorrect__action);
                    break;
                case ApiAuth.WEBAPI_AUTH_ERR_DISABLED:
                    header = context.getString(R.string.error_account_disabled);
                    break;
                case ApiAuth.WEBAPI_AUTH_ERR_INVALID:
                    header = context.getString(R.string.error_account_password);
                    break;
            }

            if (header != null) {
                return header;
            }
        } else if( throwable instanceof HttpException){
            return context.getString(R.string.error_not_vpn_server);
        } else if( throwable instanceof SSLException){
            return context.getString(R.string.error_connection_fail);
        } else if( throwable instanceof SocketNotProtectedException){
            return context.getString(R.string.error_vpn_start_failed);
        } else if( throwable instanceof NotVpnServerException){
            return context.getString(R.string.error_not_vpn_server);
        } else if( throwable instanceof NoPermissionException){
            return context.getString(R.string.error_no_permission);
        } else if( throwable instanceof DuplicateLoginException) {
            return context.getString(R.string.error_no_permission);
        } else if( throwable instanceof ExceedLicenseLimitException) {
            return context.getString(R.string.error_max_conn_reached);
        } else if( throwable instanceof KickedOutException) {
            return context.getString(R.string.error_connection_kicked_out);
        } else if( throwable instanceof ConnectTimeoutException){
            return context.getString(R.string.error_connection_timeout);
        } else if( throwable instanceof NeedUpdateException) {
            return context.getString(R.string.error_need_update_client);
        } else if( throwable instanceof UnknownHostException ||
                throwable instanceof NoRouteToHostException){
            // Example: an UnknownHostException with message M yields the connection-fail string, a
            // newline, then " (M)".
            return context.getString(R.string.error_connection_fail) + "\n (" + throwable.getLocalizedMessage() + ")";
        } else if( throwable instanceof ConnectException){
            return context.getString(R.string.error_connection_fail) + "\n (" + throwable.getLocalizedMessage() + ")";
        } else if( throwable instanceof ReadTimeoutException ||
                throwable instanceof IOException) {
            return context.getString(R.string.error_connection_interrupted);
        }

        // Only types with no branch, or ApiException codes without text, are reported to
        // analytics.
        FirebaseAnalyticsUtil.recordException(throwable);
        return context.getString(R.string.error_unknown) + "\n (" + throwable.getLocalizedMessage() + ")";
    }
}
