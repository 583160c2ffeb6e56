/*
 * Holds an error code and its raw, unparsed JSON error details.
 */
package com.zalvono.vpnplus.net.vos;

import com.google.gson.JsonElement;

public class ErrorVo {

    public int code;

    public JsonElement errors;
}
