/*
 * Declares the web API calls as a Retrofit interface. Each method posts a form-encoded body with
 * api, method and version fields, plus any extra fields, to webapi/{path}. Gson turns the reply
 * into a BasicVo whose data is typed per call. Creator builds the implementation over the given
 * OkHttp client and base URL, and the RxJava 2 adapter returns each call as a Single.
 */
package com.zalvono.vpnplus.net;

import com.zalvono.vpnplus.net.vos.ApiVo;
import com.zalvono.vpnplus.net.vos.BasicVo;
import com.zalvono.vpnplus.net.vos.EncryptVo;
import com.zalvono.vpnplus.net.vos.LoginVo;
import com.zalvono.vpnplus.net.vos.MobileInfoVo;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface WebApiService {

    String WEBAPI_PATH = "webapi/{path}";

    /* API info: query */
    @FormUrlEncoded
    @POST(WEBAPI_PATH)
    Single<BasicVo<HashMap<String, ApiVo>>> queryAll(
            @Path("path") String path,
            @Field("api") String api,
            @Field("method") String method,
            @Field("version") int version,
            @Field("query") String query);

    /* Encryption info */
    @FormUrlEncoded
    @POST(WEBAPI_PATH)
    Single<BasicVo<EncryptVo>> getEncryptInfo(
            @Path(value = "path") String path,
            @Field("api") String api,
            @Field("method") String method,
            @Field("version") int version);

    /* Auth: login */
    @FormUrlEncoded
    @POST(WEBAPI_PATH)
    Single<BasicVo<LoginVo>> auth(
            @Path(value = "path") String path,
            @Field("api") String api,
            @Field("method") String method,
            @Field("version") int version,
            @FieldMap Map<String, Object> params);

    /* Auth: logout */
    @FormUrlEncoded
    @POST(WEBAPI_PATH)
    Single<BasicVo> logout(
            @Path(value = "path") String path,
            @Field("api") String api,
            @Field("method") String method,
            @Field("version") int version);

    /* Mobile info: get */
    @FormUrlEncoded
    @POST(WEBAPI_PATH)
    Single<BasicVo<MobileInfoVo>> getMobileInfo(
            @Path(value = "path") String path,
            @Field("api") String api,
            @Field("method") String method,
            @Field("version") int version);

    class Creator {

        public static WebApiService newService(OkHttpClient okHttpClient, HttpUrl baseUrl) {
            // Retrofit requires the base URL to end in "/" so that the relative path appends under
            // it.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            // The returned proxy sends nothing until a Single is subscribed, and each subscription
            // makes a fresh request.
            return retrofit.create(WebApiService.class);
        }

    }

}
