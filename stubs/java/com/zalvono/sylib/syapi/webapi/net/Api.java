/*
 * Stand-in for the maker's library class com.zalvono.sylib.syapi.webapi.net.Api (not served by any
 * registry): one web API entry, its versions and CGI path.
 */
package com.zalvono.sylib.syapi.webapi.net;

public class Api {

    private final int maxVersion;
    private final int minVersion;
    private final String path;

    public Api(int maxVersion, int minVersion, String path) {
        this.maxVersion = maxVersion;
        this.minVersion = minVersion;
        this.path = path;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public String getPath() {
        return path;
    }
}
