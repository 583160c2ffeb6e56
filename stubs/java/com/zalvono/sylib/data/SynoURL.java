/*
 * Stand-in for the maker's library class com.zalvono.sylib.data.SynoURL (not served by any
 * registry): reads a server address as a user types it into an https URL.
 */
package com.zalvono.sylib.data;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SynoURL {

    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:https://)?(\\[[0-9A-Fa-f:.]+\\]|[^:/\\[\\]]+)(?::(\\d{1,5}))?(/.*)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
    private static final Pattern LABEL = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");

    private final URL url;

    public SynoURL(String address) throws MalformedURLException {
        url = parse(address == null ? "" : address.trim());
    }

    /**
     * The https URL of the address, or null when it names no valid host or port.
     */
    public URL getUrl() {
        return url;
    }

    private static URL parse(String address) throws MalformedURLException {
        Matcher m = ADDRESS.matcher(address);
        if (!m.matches() || !isValidHost(m.group(1))) {
            return null;
        }
        String port = m.group(2);
        if (port != null) {
            int p = Integer.parseInt(port);
            if (p < 1 || p > 65535) {
                return null;
            }
        }
        String path = m.group(3) == null ? "" : m.group(3);
        return new URL("https://" + m.group(1) + (port == null ? "" : ":" + port) + path);
    }

    private static boolean isValidHost(String host) {
        if (host.startsWith("[")) {
            String ip = host.substring(1, host.length() - 1);
            return ip.contains(":") && ip.matches("^[0-9A-Fa-f:]*(:\\d{1,3}(\\.\\d{1,3}){3})?$");
        }
        Matcher v4 = IPV4.matcher(host);
        if (v4.matches()) {
            for (int i = 1; i <= 4; i++) {
                if (Integer.parseInt(v4.group(i)) > 255) {
                    return false;
                }
            }
            return true;
        }
        if (host.matches("^[\\d.]+$")) {
            return false;
        }
        for (String label : host.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}
