/*
 * Names the API info web API, the query.cgi path it is served from, and its query method at
 * version 1.
 */
package com.zalvono.vpnplus.net.api;

/**
 * Implements api query webapi.
 */
public class ApiQuery extends BaseWebApi {
    public static final String API = "SYNO.API.Info";
    public static final String PATH = "query.cgi";
    public static final String QUERY = "query";

    public static final int VERSION_1 = 1;

    @Override
    public String name() {
        return API;
    }
}
