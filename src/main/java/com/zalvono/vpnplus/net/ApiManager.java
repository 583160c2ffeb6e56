/*
 * Keeps the table that maps web API names to their path and version range, read through get,
 * support or retrieve. On first use the table holds one seeded query entry, so the query call can
 * run before any server data exists. putAll clears the table and refills it from the server's
 * list, which drops the seeded entry unless the list names it.
 */
package com.zalvono.vpnplus.net;

import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.syapi.webapi.net.ApiRetriever;
import com.zalvono.vpnplus.net.api.ApiQuery;
import com.zalvono.vpnplus.net.vos.ApiVo;

import java.util.HashMap;
import java.util.Map;

public class ApiManager implements ApiRetriever {
    private Map<String, Api> map;

    public Api get(String name) {
        if (map == null) {
            map = new HashMap<>();
            // default value
            map.put(ApiQuery.API, new Api(ApiQuery.VERSION_1, ApiQuery.VERSION_1, ApiQuery.PATH));
        }
        return map.get(name);
    }

    public boolean support(String name) {
        return support(name, 1);
    }

    /**
     * Only the maximum is compared: an entry with max 2 supports versions 1 and 2 but not 3.
     */
    public boolean support(String name, int version) {
        Api api = get(name);
        return  api != null && api.getMaxVersion() >= version;
    }

    public void putAll(Map<String,ApiVo> data) {
        if (this.map == null) {
            this.map = new HashMap<>();
        }
        this.map.clear();
        for (Map.Entry<String, ApiVo> value : data.entrySet()) {
            String name = value.getKey();
            ApiVo apiVo = value.getValue();
            Api api = new Api(apiVo.maxVersion, apiVo.minVersion, apiVo.path);
            this.map.put(name, api);
        }
    }

    @Override
    public Api retrieve(String name) {
        return get(name);
    }
}
