/*
 * Describes one API entry: its path, version range and request format.
 */
package com.zalvono.vpnplus.net.vos;

public class ApiVo {

    public String path;
    public int minVersion;
    public int maxVersion;
    public String requestFormat;
}
