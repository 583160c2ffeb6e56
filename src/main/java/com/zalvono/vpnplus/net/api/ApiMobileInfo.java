/*
 * Names the mobile info web API and its get method at version 1, for requests built elsewhere.
 */
package com.zalvono.vpnplus.net.api;

/**
 * Implements server info webapi.
 */
public class ApiMobileInfo extends BaseWebApi {

    public static final String API = "SYNO.VPNPlus.WebPortal.MobileInfo";
    public static final String GET = "get";

    public static final int VERSION_1 = 1;

    @Override
    public String name() {
        return API;
    }
}
