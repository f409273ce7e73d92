/*
 * Wraps one shared asynchronous HTTP client that sends requests to a base URL fixed at init and
 * turns text responses into typed entities for callers. init must run first: it builds the client,
 * its Accept header and a persistent cookie store, and saves the context used for error messages.
 * The rest* methods pass params through HttpParamsTuner with the given or default encryption type,
 * then dispatch through get/post/put/delete, which prefix the base URL. Each rest call wraps the
 * caller's RestResponseHandler in a text handler that parses the body with Gson and routes to
 * onSuccess or onFailed by the entity's code.
 */
package com.tordezo.coolchat.http;

import android.content.Context;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.ServerErrorResponseEntity;
import com.tordezo.coolchat.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class AsyncHttpClientUtil {
    private final static String TAG = "AsyncHttpClientUtil";
    /**
     * Static state set once by init and shared by every request; every method below assumes init
     * has already run.
     */
    private static Context ctx;
    private static AsyncHttpClient client;
    private static PersistentCookieStore cookieStore;
    private static String baseUrl;

    public static void init(Context ctx, String baseUrl) {
        // Only the first call takes effect; a later call with another context or base URL is
        // ignored, so the base URL cannot change after startup.
        if (client == null) {
            client = new RequestContextHttpClient();
            // Set as a client-wide header, so every request sent through this client carries it.
            client.addHeader("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            AsyncHttpClientUtil.ctx = ctx;
            AsyncHttpClientUtil.baseUrl = baseUrl;

            // Attached to the client so cookies the server sets are sent back on later requests.
            cookieStore = new PersistentCookieStore(ctx);

            client.setCookieStore(cookieStore);
        }
    }

    /**
     * Defaults the encryption type to "MD5"; the short overloads for POST, PUT and DELETE do the
     * same.
     */
    public static <T extends BaseEntity> void restGet(boolean id_header_needed,
            String relativeUrl, RequestParams params, Class<T> clazz, RestResponseHandler
            handler) {
        restGet(id_header_needed, relativeUrl, params, "MD5", clazz, handler);
    }

    public static <T extends BaseEntity> void restGet(boolean id_header_needed,
            String relativeUrl, RequestParams params, String encryptType, Class<T> clazz,
            RestResponseHandler handler) {
        // Tuning runs before the request is built and is given the same params object that is then
        // sent.
        HttpParamsTuner.tune(id_header_needed, params, encryptType);
        get(relativeUrl, params, createRestResponseHandler(relativeUrl, clazz, handler));
    }

    public static <T extends BaseEntity> void restPost(boolean id_header_needed,
            String relativeUrl, RequestParams params, String encryptType, Class<T> clazz,
            RestResponseHandler handler) {
        HttpParamsTuner.tune(id_header_needed, params, encryptType);
        post(relativeUrl, params, createRestResponseHandler(relativeUrl, clazz, handler));
    }

    public static <T extends BaseEntity> void restPost(boolean id_header_needed,
            String relativeUrl, RequestParams params, Class<T> clazz,
            RestResponseHandler handler) {
        restPost(id_header_needed, relativeUrl, params, "MD5", clazz, handler);
    }

    public static <T extends BaseEntity> void restPut(boolean id_header_needed, String relativeUrl,
            RequestParams params, String encryptType, Class<T> clazz, RestResponseHandler handler) {
        HttpParamsTuner.tune(id_header_needed, params, encryptType);
        put(relativeUrl, params, createRestResponseHandler(relativeUrl, clazz, handler));
    }

    public static <T extends BaseEntity> void restPut(boolean id_header_needed, String relativeUrl,
            RequestParams params, Class<T> clazz, RestResponseHandler handler) {
        restPut(id_header_needed, relativeUrl, params, "MD5", clazz, handler);
    }

    public static <T extends BaseEntity> void restDelete(boolean id_header_needed,
            String relativeUrl, RequestParams params, String encryptType, Class<T> clazz,
            RestResponseHandler handler) {
        HttpParamsTuner.tune(id_header_needed, params, encryptType);
        delete(relativeUrl, params, createRestResponseHandler(relativeUrl, clazz, handler));
    }

    public static <T extends BaseEntity> void restDelete(boolean id_header_needed,
            String relativeUrl, RequestParams params, Class<T> clazz,
            RestResponseHandler handler) {
        restDelete(id_header_needed, relativeUrl, params, "MD5", clazz, handler);
    }

    /**
     * These plain verbs take an already-built response handler and skip both tuning and entity
     * parsing.
     */
    public static void get(String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void put(String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void delete(String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        client.delete(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Plain concatenation with no separator added: base "a/" plus relative "b" gives "a/b", while
     * base "a" plus "b" gives "ab".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return baseUrl + relativeUrl;
    }

    private static <T extends BaseEntity> TextHttpResponseHandler createRestResponseHandler(
            final String relativeUrl, final Class<T> clazz, final RestResponseHandler handler) {
        // Each callback checks for a null handler, so callers may pass null when they need no
        // result.
        return new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                if (handler != null) {
                    handler.onStart();
                }
            }

            @Override
            public void onFinish() {
                if (handler != null) {
                    handler.onFinish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LogUtil.d(TAG, "onSuccess -> relativeUrl:" + relativeUrl + ", response:" +
                        responseString);

                Gson gson = new Gson();
                T t;
                // A body that is not valid JSON for clazz is not a failure; the raw text goes to
                // the string form of onSuccess instead.
                try {
                    t = gson.fromJson(responseString, clazz);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onSuccess(responseString);
                    }
                    return;
                }
                if (handler != null) {
                    // An empty or "null" body parses to no entity and counts as a failure.
                    if (t == null) {
                        handler.onFailed(new ServerErrorResponseEntity(statusCode, ctx.getString
                                (R.string.async_http_client_internal_error_msg)));
                        return;
                    }
                    // An entity whose getCode() returns 0 goes to onSuccess(t); any other value,
                    // say 3, sends the parsed entity to onFailed so the caller still sees the
                    // server's payload.
                    int code = t.getCode();
                    if (code == 0) {
                        handler.onSuccess(t);
                    } else {
                        handler.onFailed(t);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                LogUtil.e(TAG, "onFailure -> relativeUrl:" + relativeUrl + ",statusCode:" +
                        statusCode + ", response:" + responseString);

                // The body is never parsed here; the caller gets a ServerErrorResponseEntity built
                // from the status code and a fixed localized message, which needs ctx from init.
                if (handler != null) {
                    handler.onFailed(new ServerErrorResponseEntity(statusCode, ctx.getString
                            (R.string.async_http_client_internal_error_msg)));
                }
            }
        };
    }

    /**
     * Callback for the rest* methods; only onSuccess(T) must be overridden, the others do nothing
     * by default, and onStart and onFinish bracket each request.
     */
    public static abstract class RestResponseHandler {
        public void onStart() {
        }

        public void onFinish() {
        }

        public abstract <T extends BaseEntity> void onSuccess(T t);

        /**
         * Receives the raw body when it could not be parsed into the requested entity type.
         */
        public void onSuccess(String responseString) {
        }

        public <T extends BaseEntity> void onFailed(T t) {
            if (ctx != null && t != null) {
            }
        }
    }
}
