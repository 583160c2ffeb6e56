/*
 * Names the encryption web API and its getinfo method at version 1, for requests built elsewhere.
 */
package com.zalvono.vpnplus.net.api;

/**
 * Implements encryption webapi.
 */
public class ApiEncryption extends BaseWebApi {
    public static final String API = "SYNO.API.Encryption";
    public static final String GET_INFO = "getinfo";

    public static final int VERSION_1 = 1;

    @Override
    public String name() {
        return API;
    }
}
