/*
 * Each method fills RequestParams for one user, salary or order endpoint. It then hands them to
 * AsyncHttpClientUtil.restGet or restPut, together with the class the body should be parsed into.
 * The three paged lists share pageParams. getPayCharge skips that parsing path: it tunes its own
 * params and adapts a TextHttpResponseHandler to the caller's RestResponseHandler.
 */
package com.tordezo.coolchat.http;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.http.entity.PaymentInfoResult;
import com.tordezo.coolchat.http.entity.ServerErrorResponseEntity;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.http.entity.UserInfoResult;

import org.apache.http.Header;

import java.util.List;

/**
 * The older HTTP layer over AsyncHttpClientUtil: each response body is parsed whole into the
 * entity class the caller casts to. It uses ApiClient's endpoints where ApiClient has one.
 */
public class API {

    public static void resetPassWord(String internationalCode, String mobile, String password,
                                     AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("international_code", internationalCode);
        params.put("mobile", mobile);
        params.put("passwd", password);
        // Only a code and message envelope is expected back, so the plain BaseEntity is used as
        // the parse class.
        AsyncHttpClientUtil.restPut(true, "users/passwd", params, BaseEntity.class, handler);
    }

    public static void updateUserInfo(UserInfo info, AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Numbers are sent as decimal strings through concatenation; for example, id 42 becomes
        // "42". The other numeric parameters follow the same pattern.
        params.put("user_id", info.getId() + "");
        params.put("avatar", info.getAvatar());
        params.put("name", info.getName());
        params.put("gender", info.getGender());
        params.put("nationality", info.getNationality());
        params.put("location", info.getLocation());
        params.put("introduce", info.getIntroduce());
        AsyncHttpClientUtil.restPut(true, "users/user", params, BaseEntity.class, handler);
    }

    public static void getUserInfo(int userId, List<String> returnFields, AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId + "");
        // With a null or empty list no "fields" parameter is sent. Otherwise the names are joined
        // with commas, so ["name","avatar"] becomes "name,avatar".
        if (returnFields != null && !returnFields.isEmpty()) {
            params.put("fields", TextUtils.join(",", returnFields));
        }
        AsyncHttpClientUtil.restGet(true, "users/user", params, UserInfoResult.class, handler);
    }

    public static void getTeacherPaymentInfo(int userId, AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId + "");
        AsyncHttpClientUtil.restGet(true, "users/user_payment", params, PaymentInfoResult.class, handler);
    }

    public static void getSalaryRecordsList(int userId, int page, int listrows, AsyncHttpClientUtil.RestResponseHandler handler) {
        // page and listrows are passed through unchanged, so whether pages start at 0 or 1 is
        // decided by the server.
        RequestParams params = pageParams(userId, page, listrows);
        AsyncHttpClientUtil.restGet(true, "salary/records", params, SalaryRecordsListResult.class, handler);
    }

    public static void getSalaryRecord(int userId, AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId + "");
        AsyncHttpClientUtil.restGet(true, "salary/summary", params, SalaryRecord.class, handler);
    }

    /**
     * Each item of the list is one checkout's bad record as JSON text.
     */
    public static void getMyBadRecords(int userId, int page, int listrows, AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = pageParams(userId, page, listrows);
        AsyncHttpClientUtil.restGet(true, "salary/bad_records", params, MyBadRecordsResult.class, handler);
    }

    public static void getChatRecordsList(int userId, int role, String fields, int page, int listrows,
                                          AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = pageParams(userId, page, listrows);
        params.put("role", role + "");
        // fields is sent exactly as given, so the caller must join the names beforehand, unlike in
        // getUserInfo.
        params.put("fields", fields);
        AsyncHttpClientUtil.restGet(true, "orders", params, ChatRecordsListResult.class, handler);
    }

    /**
     * The caller reads the charge from the raw body, so the text goes to onSuccess(String)
     * whatever its code.
     */
    public static void getPayCharge(String orderId, String userId, String channel, final AsyncHttpClientUtil.RestResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("channel", channel);
        // The params are tuned here because this request calls AsyncHttpClientUtil.get directly.
        // Passing true adds the logged-in user's token, and "MD5" has no effect inside tune.
        HttpParamsTuner.tune(true, params, "MD5");
        // The order id forms part of the path; for example, order 123 requests "mul_pay/123".
        AsyncHttpClientUtil.get("mul_pay/" + orderId, params, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                handler.onStart();
            }

            @Override
            public void onFinish() {
                handler.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                handler.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The server's response body is dropped here, so the caller receives only the
                // status code and a fixed localized message.
                handler.onFailed(new ServerErrorResponseEntity(statusCode,
                        CoolChatApplication.getApplication().getString(R.string.async_http_client_internal_error_msg)));
            }
        });
    }

    /**
     * Builds the user, page and page-size parameters shared by the salary-record, bad-record and
     * order lists.
     */
    private static RequestParams pageParams(int userId, int page, int listrows) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId + "");
        params.put("page", page + "");
        params.put("listrows", listrows + "");
        return params;
    }
}
