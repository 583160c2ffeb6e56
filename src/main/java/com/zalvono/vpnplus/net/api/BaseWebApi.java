package com.zalvono.vpnplus.net.api;

import com.zalvono.vpnplus.R;

/**
 * Base of the webapis: a code that no subclass maps reads as an unknown error.
 */
public abstract class BaseWebApi implements WebApi {

    @Override
    public int errorStringRes(int errorCode) {
        return R.string.error_unknown;
    }
}
