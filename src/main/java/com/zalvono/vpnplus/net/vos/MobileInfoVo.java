/*
 * Holds the minimum app versions the server reports for each platform, with a 1.0.0 default.
 */
package com.zalvono.vpnplus.net.vos;

/**
 * Vo for mobile info in server.
 */
public class MobileInfoVo {

    private Bean android;
    private Bean ios;

    public static MobileInfoVo getDefaultValue() {
        MobileInfoVo vo = new MobileInfoVo();
        Bean bean = new Bean();
        bean.min_version = "1.0.0";
        vo.android = bean;
        // Both platforms share one Bean instance in the default value.
        vo.ios = bean;
        return vo;
    }

    /**
     * Reads only the android entry, and fails if android was never set.
     */
    public String getRequiredVersion() {
        return android.min_version;
    }

    private static class Bean {

        private String min_version;
    }
}
