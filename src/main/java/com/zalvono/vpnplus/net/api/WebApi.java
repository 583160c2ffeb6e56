package com.zalvono.vpnplus.net.api;

/**
 * Each webapi gives its name and maps its error codes to string resources.
 */
public interface WebApi {

    /**
     * Get the name of the api.
     *
     * @return the name of the api.
     */
    String name();

    /**
     * Get resource id of the error string for error code.
     *
     * @param errorCode error code
     * @return resource id of the error string
     */
    int errorStringRes(int errorCode);
}
