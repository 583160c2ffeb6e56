package com.zalvono.vpnplus.net.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When the server redirected a request and OkHttp's follow-up changed its method (a POST of the
 * web API form turned into a GET), sends the original request, method and body, to the final URL.
 */
public class RedirectInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Request finalRequest = response.request();
        if (response.priorResponse() != null
                && !finalRequest.method().equals(request.method())
                && !finalRequest.url().equals(request.url())) {
            response.close();
            return chain.proceed(request.newBuilder().url(finalRequest.url()).build());
        }
        return response;
    }
}
