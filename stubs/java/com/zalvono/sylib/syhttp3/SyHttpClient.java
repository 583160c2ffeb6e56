/*
 * Stand-in for the maker's library class com.zalvono.sylib.syhttp3.SyHttpClient (not served by any
 * registry): keeps the application context for the other stand-ins.
 */
package com.zalvono.sylib.syhttp3;

import android.content.Context;

public class SyHttpClient {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
