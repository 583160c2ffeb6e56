/*
 * Wraps a web API reply, holding the payload, a success flag and an error when present.
 */
package com.zalvono.vpnplus.net.vos;

/**
 * The basic vo from the webapi call.
 */
public class BasicVo<T> {
    private T data;
    private boolean success;
    private ErrorVo error;

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorVo getError() {
        return error;
    }


    /**
     * Builds a bare successful result with no data and no error, so getData and getError both
     * return null.
     */
    public static BasicVo getSuccessVo() {
        BasicVo result = new BasicVo();
        result.success = true;
        return result;
    }
}
