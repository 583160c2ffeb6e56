/*
 * Runs the login-related web API calls over one OkHttp client and the Retrofit service built on
 * it. Each public call first looks up its API in apiManager and returns a noSuchApi error if the
 * entry is missing. The response is then mapped through validate into its data or a success flag.
 * Until queryAll succeeds, the table holds only the seeded query entry, so queryAll must come
 * first. The usual order after that is getEncryptInfo, then login with its result, then
 * getMobileInfo or logout on the same cookie session.
 */
package com.zalvono.vpnplus.net;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.sylib.syapi.webapi.net.Api;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.interceptor.SynoCertificateInterceptor;
import com.zalvono.vpnplus.exceptions.ApiException;
import com.zalvono.vpnplus.net.api.ApiAuth;
import com.zalvono.vpnplus.net.api.ApiEncryption;
import com.zalvono.vpnplus.net.api.ApiMobileInfo;
import com.zalvono.vpnplus.net.api.ApiQuery;
import com.zalvono.vpnplus.net.api.WebApi;
import com.zalvono.vpnplus.net.interceptors.RedirectInterceptor;
import com.zalvono.vpnplus.net.vos.ApiVo;
import com.zalvono.vpnplus.net.vos.BasicVo;
import com.zalvono.vpnplus.net.vos.EncryptVo;
import com.zalvono.vpnplus.net.vos.ErrorVo;
import com.zalvono.vpnplus.net.vos.LoginVo;
import com.zalvono.vpnplus.net.vos.MobileInfoVo;

import io.reactivex.Single;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class ConnectionManager {

    private WebApiService webApiService;

    private OkHttpClient okHttpClient;

    private ApiManager apiManager = new ApiManager();

    /**
     * The client must exist before the service, since the service is built on it.
     */
    public ConnectionManager(HttpUrl baseUrl, Context context, String spec) {
        okHttpClient = provideOkHttpClient(context, spec);
        createWebApiService(baseUrl);
    }

    // api.query
    public Single<Boolean> queryAll() {
        final WebApi api = new ApiQuery();
        // The lookup only checks that the query entry exists; the request itself goes to the fixed
        // ApiQuery.PATH, not to a looked-up path.
        if (apiManager.retrieve(api.name()) == null) return Single.error(ApiException.noSuchApi(api));

        return webApiService.queryAll(ApiQuery.PATH, api.name(), ApiQuery.QUERY, ApiQuery.VERSION_1, "all")
                .map(apiVoBasicVo -> {
                    validate(api, apiVoBasicVo);
                    HashMap<String, ApiVo> data = apiVoBasicVo.getData();
                    // Replaces the whole table, so later calls see only the APIs the server
                    // listed.
                    apiManager.putAll(data);
                    return apiVoBasicVo.isSuccess();
                });
    }

    public Single<EncryptVo> getEncryptInfo() {
        final WebApi api = new ApiEncryption();
        Api apiInfo = apiManager.retrieve(api.name());
        if (apiInfo == null) {
            return Single.error(ApiException.noSuchApi(api));
        }

        return webApiService.getEncryptInfo(apiInfo.getPath(), api.name(),
                        ApiEncryption.GET_INFO, ApiEncryption.VERSION_1)
                .map(encryptVoBasicVo -> {
                    validate(api, encryptVoBasicVo);
                    return encryptVoBasicVo.getData();
                });
    }

    public Single<LoginVo> login(String account, String password, EncryptVo encryptInfo, final String code) {
        final WebApi api = new ApiAuth();
        Api apiLogin = apiManager.get(api.name());
        if (apiLogin == null) {
            return Single.error(ApiException.noSuchApi(api));
        }

        Map<String, String> params = new HashMap<>();
        params.put(ApiAuth.ACCOUNT, account);
        params.put(ApiAuth.PASSWORD, password);
        // TextUtils.isEmpty is true for both null and "", so the OTP field is sent only when a
        // code was given.
        if (!TextUtils.isEmpty(code)) {
            params.put(ApiAuth.OTP_CODE, code);
        }

        CgiEncryption cgiEncrypt = new CgiEncryption();
        cgiEncrypt.setPublicKeyFromB64PKCS(encryptInfo.public_key);
        cgiEncrypt.setCipherText(encryptInfo.cipherkey);
        cgiEncrypt.setCipherToken(encryptInfo.ciphertoken);

        // The token timestamp comes from the server's time in the encryption info, not from the
        // local clock. On success the result holds just the cipher-text field.
        params = cgiEncrypt.encryptFromParamList(params, encryptInfo.server_time);

        // The map is copied into an Object-valued map because the @FieldMap parameter takes
        // Map<String, Object> and the client time added below is a long.
        Map<String, Object> newParams = new HashMap<>();
        for (String key : params.keySet()) {
            newParams.put(key, params.get(key));
        }

        newParams.put(ApiAuth.SESSION, "vpnportal");
        // Client time in whole seconds since the epoch.
        newParams.put(ApiAuth.CLIENT_TIME, System.currentTimeMillis() / 1000);

        return webApiService.auth(apiLogin.getPath(), api.name(), ApiAuth.LOGIN,
                        ApiAuth.VERSION_3, newParams)
                .map(authVoBasicVo -> {
                    validate(api, authVoBasicVo);
                    return authVoBasicVo.getData();
                });
    }

    public Single<Boolean> logout() {
        final WebApi api = new ApiAuth();
        Api apiAuth = apiManager.retrieve(api.name());
        if (apiAuth == null) {
            return Single.error(ApiException.noSuchApi(api));
        }
        // Unlike the other calls, the response is not passed through validate. The result is just
        // isSuccess, and a server error raises no ApiException.
        return webApiService.logout(apiAuth.getPath(), api.name(), ApiAuth.LOGOUT, ApiAuth.VERSION_1)
                .map(BasicVo::isSuccess);
    }

    public Single<MobileInfoVo> getMobileInfo() {
        final WebApi api = new ApiMobileInfo();
        Api apiInfo = apiManager.retrieve(api.name());
        if (apiInfo == null) {
            return Single.error(ApiException.noSuchApi(api));
        }

        return webApiService.getMobileInfo(apiInfo.getPath(), api.name(),
                        ApiMobileInfo.GET, ApiMobileInfo.VERSION_1)
                .map(mobileInfoVoBasicVo -> {
                    validate(api, mobileInfoVoBasicVo);
                    return mobileInfoVoBasicVo.getData();
                });
    }

    private void createWebApiService(HttpUrl baseUrl) {
        webApiService = WebApiService.Creator.newService(okHttpClient, baseUrl);
    }

    private OkHttpClient provideOkHttpClient(Context context, String spec) {
        // One cookie store that accepts all cookies is shared by every request of this client, so
        // a session cookie set at login goes with later calls.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Connecting and reading each give up after 10 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                // A certificate the user trusted for this server passes as in the trust check; any
                // other must name the host.
                .hostnameVerifier((hostname, session) -> OkHostnameVerifier.INSTANCE.verify(hostname, session)
                        || isTrustedByUser(context, spec, session))
                .addInterceptor(new RedirectInterceptor())
                .cookieJar(new JavaNetCookieJar(cookieManager));

        // Synology Certification Interceptor
        builder.addInterceptor(new SynoCertificateInterceptor(builder, context, spec));

        return builder.build();
    }

    /**
     * Only the first peer certificate, the server's own, is checked against the certificates
     * stored for spec. A peer without verified certificates counts as not trusted.
     */
    private static boolean isTrustedByUser(Context context, String spec, SSLSession session) {
        try {
            return CertificateStorageManager.getInstance(context)
                    .isTrusted(spec, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    /**
     * This runs inside each map step, so a thrown ApiException ends the Single with that error. A
     * null body gives code 1000, and a body carrying an error object gives the server's code and
     * messages. Anything else passes.
     */
    private static void validate (WebApi api, BasicVo basicVo) throws ApiException {
        if (basicVo == null) {
            throw new ApiException(api, 1000, "empty value object");
        }
        ErrorVo errorVo = basicVo.getError();
        if (errorVo != null) {
            throw new ApiException(api, errorVo.code, errorVo.errors);
        }
    }

}
