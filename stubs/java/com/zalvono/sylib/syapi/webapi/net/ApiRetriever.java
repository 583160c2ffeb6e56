/*
 * Stand-in for the maker's library interface com.zalvono.sylib.syapi.webapi.net.ApiRetriever (not
 * served by any registry): looks up a web API entry by name.
 */
package com.zalvono.sylib.syapi.webapi.net;

public interface ApiRetriever {
    Api retrieve(String name);
}
