/*
 * Stand-in for the maker's library class com.zalvono.sylibx.gdprhelper.AppType (not served by any
 * registry): the kind of app the agreement is for, with its name.
 */
package com.zalvono.sylibx.gdprhelper;

public class AppType {

    final int appNameRes;

    private AppType(int appNameRes) {
        this.appNameRes = appNameRes;
    }

    public static AppType global(int appNameRes) {
        return new AppType(appNameRes);
    }
}
