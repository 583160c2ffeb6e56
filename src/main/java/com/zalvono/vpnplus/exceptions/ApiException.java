/*
 * Runtime exception for a failed web API call, holding the API enum, a numeric error code and
 * optional JSON error details, with the message "WebAPI error code: <code>, <detail>". At
 * construction it walks the current stack and records the first frame outside ApiException, so
 * getTraceInfo can report file:line of the code that raised it, or UNKNOWN.
 */
package com.zalvono.vpnplus.exceptions;

import com.google.gson.JsonElement;
import com.zalvono.vpnplus.net.api.WebApi;

public class ApiException extends RuntimeException {

    private WebApi webApi;
    private int error;
    private JsonElement errors;

    private StackTraceElement trace;

    /**
     * Detail is the JSON text, or empty when errors is null; the field is set after delegating
     * because this() must come first.
     */
    public ApiException(WebApi webApi, int error, JsonElement errors) {
        this(webApi, error, (errors != null) ? errors.toString() : "");
        this.errors = errors;
    }

    public ApiException(WebApi webApi, int error, String detail) {
        super("WebAPI error code: " + error + ", " + detail);
        this.webApi = webApi;
        this.error = error;
        this.trace = getExceptionInfo();
    }

    public String apiName() {
        return webApi.name();
    }

    public int getError() { return error; }

    public JsonElement getErrors() { return errors; }

    public String getTraceInfo() {
        if (trace == null) {
            return "UNKNOWN";
        } else {
            return trace.getFileName() + ":" + trace.getLineNumber();
        }
    }

    public int getResId() {
        return webApi.errorStringRes(error);
    }

    public static ApiException noSuchApi(WebApi webApi) {
        return new ApiException(webApi, 102, "no api: " + webApi.name());
    }

    /**
     * Walks frames until ApiException <init> frames appear, then returns the first frame of
     * another class, which skips static helpers such as noSuchApi. Every non-constructor frame
     * counts against a limit of ten, so a caller found too deep gives null.
     */
    private static StackTraceElement getExceptionInfo() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int arbitraryDepth = 10;
        boolean isInsideConstructor = false;

        // returns the first caller frame after the ApiException constructor frames
        for (StackTraceElement stackTraceElement : trace) {
            if (ApiException.class.getName().equals(stackTraceElement.getClassName())
                    && "<init>".equals(stackTraceElement.getMethodName())) {
                isInsideConstructor = true;
            } else {
                if (isInsideConstructor && !ApiException.class.getName().equals(stackTraceElement.getClassName())) {
                    return stackTraceElement;
                }
                if (--arbitraryDepth == 0)
                    break;
            }
        }
        return null;
    }
}
