/*
 * Calls the app's REST backend through one shared loopj AsyncHttpClient. Each public method builds
 * form parameters for one endpoint and passes them to request, which prefixes the base URL, adds
 * the current user's token and dispatches on the Method code. Responses arrive in ResponseHandler,
 * which parses the body into a Result with Gson and forwards start, finish, failure and success to
 * a Callback. Because the generic type is erased at that point, CallbackWrapper,
 * ListCallbackWrapper and StringCallbackWrapper serialize the Result again and rebuild its data as
 * the requested class, a paged DataList or plain text, then call the caller's callback. init must
 * run once before any request, because the static context, base URL and cookie store it sets are
 * read on every call.
 */
package com.tordezo.coolchat.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tordezo.coolchat.http.entity.Balance;
import com.tordezo.coolchat.http.entity.BalanceItem;
import com.tordezo.coolchat.http.entity.Coupon;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Feedback;
import com.tordezo.coolchat.http.entity.ImageInfo;
import com.tordezo.coolchat.http.entity.Link;
import com.tordezo.coolchat.http.entity.Message;
import com.tordezo.coolchat.http.entity.PaymentInfo;
import com.tordezo.coolchat.http.entity.RechargeItem;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.AESUtil;
import com.tordezo.coolchat.utils.Base64Util;
import com.tordezo.coolchat.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One eagerly built instance. The HTTP client, cookie store, context and base URL are static, so
 * every caller shares the same connection settings and cookies.
 */
public class ApiClient {

    /**
     * Complaint type codes. They follow the numbering in complainSomething's doc: 1 teacher
     * conduct during class, 2 payment trouble, 3 student conduct when filling in an order, 4
     * billing or recharge, 5 anything else.
     */
    public static final int PAY_ISSUE = 2;
    public static final int BILLING_ISSUE = 4;
    public static final int REPORT_TEACHER = 1;
    public static final int REPORT_STUDENT = 3;
    public static final int OTHERS = 5;

    /**
     * Has no members and source retention, so it enforces nothing once compiled.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ComplainType {
    }

    /**
     * Both fields stay null until init runs. Every request reads both, building the URL as baseUrl
     * + url and resolving the token through context.
     */
    private static Context context;
    private static String baseUrl;

    /**
     * Created once by the constructor. init later attaches the cookie store to it.
     */
    private static AsyncHttpClient client;
    private static PersistentCookieStore cookieStore;
    /**
     * Built when the class loads, so the client already exists by the time init calls
     * setCookieStore on it.
     */
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Stores the context and base URL and replaces the client's cookie store with a persistent
     * one. The cookies a server sets are therefore kept and sent back on later calls, including
     * calls after a restart.
     */
    public void init(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        cookieStore = new PersistentCookieStore(context);
        client.setCookieStore(cookieStore);
    }

    private ApiClient() {
        // The field is static, so this guard stops a second construction from replacing a client
        // that already holds cookies and headers.
        if (client == null) {
            client = new RequestContextHttpClient();
            client.addHeader("Accept", "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        }
    }

    /**
     * Codes read by request's switch. A value outside 1 to 4 matches no case, so nothing is sent
     * and the callback is never called.
     */
    public interface Method {
        int GET = 1;
        int PUT = 2;
        int POST = 3;
        int DEL = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestMethod {
    }

    /**
     * Copies each map entry into RequestParams and then delegates, so the token is added in one
     * place. A null or empty map gives an empty parameter set that still carries the token.
     */
    private <T> void request(final int type, String url, Map<String, String> parameter, Callback<T> stringCallback) {
        RequestParams params = new RequestParams();
        if (parameter != null && !parameter.isEmpty()) {
            Set<String> keys = parameter.keySet();
            for (String key : keys) {
                params.put(key, parameter.get(key));
            }
        }
        request(type, url, params, stringCallback);
    }

    /**
     * Changes the passed RequestParams by adding token to it. Each response is wrapped in a
     * ResponseHandler tagged with the method and path, for example "GET:users/user", so its log
     * lines can be told apart.
     */
    private <T> void request(final int type, String url, final RequestParams params, Callback<T> stringCallback) {
        // Logged before the token is added, so the logged parameters never contain it.
        LogUtil.d("ApiClient", "Requset:" + baseUrl + url + "&" + params.toString());
        // 默认参数 token
        params.put("token", CurrentUserManager.instance(context).getToken());

        // The switch has no default branch. An unknown type sends no request and leaves the
        // callback silent.
        switch (type) {
            case Method.GET:
                client.get(context, baseUrl + url, params, new ResponseHandler<T>(stringCallback, "GET:" + url));
                break;
            case Method.PUT:
                client.put(context, baseUrl + url, params, new ResponseHandler<T>(stringCallback, "PUT:" + url));
                break;
            case Method.POST:
                client.post(context, baseUrl + url, params, new ResponseHandler<T>(stringCallback, "POST:" + url));
                break;
            // This branch calls delete with an entity instead of a RequestParams overload. The
            // parameters are therefore encoded into a form-urlencoded request body.
            case Method.DEL:
                ResponseHandler<T> responseHandler = new ResponseHandler<T>(stringCallback, "DEL:" + url);
                client.delete(context, baseUrl + url, paramsToEntity(params, responseHandler), "application/x-www-form-urlencoded",
                        responseHandler);
                break;
        }
    }

    /**
     * Converts params into a request body for the DEL branch. If encoding throws IOException, the
     * handler gets a failure with status 0 and null headers and body, and null is returned.
     */
    private static HttpEntity paramsToEntity(RequestParams params, ResponseHandlerInterface responseHandler) {
        HttpEntity entity = null;

        if (params != null) {
            try {
                entity = params.getEntity(responseHandler);
            } catch (IOException e) {
                if (responseHandler != null) {
                    responseHandler.sendFailureMessage(0, null, null, e);
                } else {
                    e.printStackTrace();
                }
            }
        }
        return entity;
    }

    /**
     * Uses the URL exactly as given. No base URL, token or context is added, unlike request.
     */
    public void download(String url, FileAsyncHttpResponseHandler handler) {
        client.get(url, handler);
    }

    /**
     * Same endpoint as registration. Only the module value "forget_password" differs.
     */
    public void getForgetPwdVerifyCode(String international_code, String mobile, Callback<Object> callback) {
        getVerificationCode(international_code, mobile, "forget_password", callback);
    }

    public void getRegisterVerifyCode(String international_code, String mobile, Callback<Object> callback) {
        getVerificationCode(international_code, mobile, "register", callback);
    }

    /**
     * Sends GET verify_code/<mobile>. The country code and module go as query parameters, and the
     * mobile number goes only in the path.
     */
    private void getVerificationCode(String international_code, String mobile, String module, Callback<Object> callback
    ) {
        HashMap<String, String> params = new HashMap<>();
        params.put("international_code", international_code);
        params.put("module", module);
        request(Method.GET, "verify_code/" + mobile, params, new CallbackWrapper<Object>(callback, Object.class) {
        });
    }

    /**
     * The numeric id is sent in decimal text, for example 42 becomes "42".
     */
    public void getUserInfo(int userID, Callback<UserInfo> userInfoCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userID + "");
        request(Method.GET, "users/user", params, new CallbackWrapper<>(userInfoCallback, UserInfo.class));
    }

    /**
     * 更新用户信息不传sig
     *
     * @param info
     * @param callback
     */
    public void updateUserInfo(UserInfo info, Callback callback) {
        // A null info sends only the token. Otherwise each field is put exactly as returned by its
        // getter.
        HashMap<String, String> params = new HashMap<>();
        if (info != null) {
            params.put("user_id", info.getId() + "");
            params.put("avatar", info.getAvatar());
            params.put("name", info.getName());
            params.put("gender", info.getGender());
            params.put("nationality", info.getNationality());
            params.put("location", info.getLocation());
            params.put("introduce", info.getIntroduce());
        }
        request(Method.PUT, "users/user", params, new CallbackWrapper(callback));
    }

    /**
     * china is passed as the first argument to AESUtil.encrypt, which forgotPassword's doc calls
     * the encryption key. The mobile number, verify code and country code are sent as given.
     */
    public void registerNewUser(String china, String international_code, String mobile, String userInputVerifyCode,
                                String password, Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("verify_code", userInputVerifyCode);
        params.put("international_code", international_code);
        try {
            // Every '=' in the encrypted text is sent as '*'. If encryption throws, the trace is
            // printed and the request still goes out without passwd.
            params.put("passwd", AESUtil.encrypt(china, password).replace('=', '*'));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        request(Method.POST, "users/register", params, new CallbackWrapper(callback));
    }

    /**
     * Unlike forgotPassword, this request carries no verify code and uses PUT users/passwd.
     */
    public void resetPassWord(String china, String international_code, String mobile, String passWord, Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("international_code", international_code);
        params.put("mobile", mobile);
        try {
            params.put("passwd", AESUtil.encrypt(china, passWord).replace('=', '*'));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        request(Method.PUT, "users/passwd", params, new CallbackWrapper(callback));
    }

    /**
     * 通过验证码来重置密码
     *
     * @param china                  加密密钥
     * @param international_code     国际区号
     * @param mobile                 手机号
     * @param userInputVerifyCode    用户输入的验证码
     * @param newPassword            新密码
     */
    public void forgotPassword(String china, String international_code, String mobile, String userInputVerifyCode,
                               String newPassword, Callback callback) {
        // Sends the verify code the user typed together with the encrypted new password. The code
        // comes from getForgetPwdVerifyCode.
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("verify_code", userInputVerifyCode);
        params.put("international_code", international_code);
        try {
            params.put("passwd", AESUtil.encrypt(china, newPassword).replace('=', '*'));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        request(Method.PUT, "users/forget_password", params, new CallbackWrapper(callback));
    }

    /**
     * 修改密码为新密码
     *
     * @param china        加密密钥
     * @param newPassword  新密码
     * @param callback
     */
    public void changePassword(String china, String newPassword, Callback<Object> callback) {

        // Both puts use the key new_password, so the encrypted value from the next put replaces
        // this one.
        HashMap<String, String> params = new HashMap<>();
        params.put("new_password", newPassword);
        try {
            params.put("new_password", AESUtil.encrypt(china, newPassword).replace('=', '*'));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        request(Method.PUT, "users/change_password", params, new CallbackWrapper(callback));
    }

    /**
     * 上传头像
     *
     * @param file     头像文件
     * @param callback
     */
    public void uploadImage(int user_id, File file, Callback<ImageInfo> callback) {

        // The whole file is Base64-encoded into a form field on the calling thread, and type is
        // fixed to AVATAR. The response data is parsed as ImageInfo.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("type", "AVATAR");
        params.put("data", Base64Util.encodePic(file));
        request(Method.POST, "upload/pic", params, new CallbackWrapper<>(callback, ImageInfo.class));
    }

    public void applyUpdateTeacherInfo(final TeacherInfo teachInfo, final Callback<UserInfo> callback) {
        // Each call creates a new cached thread pool to run this single task. The file encoding
        // happens in doInBackground, and the request is sent afterwards.
        new AsyncTask<Void, Void, Void>() {

            // Shared between the two phases. doInBackground fills it, and onPostExecute sends it,
            // which AsyncTask runs only after doInBackground returns.
            RequestParams params = new RequestParams();

            @Override
            protected Void doInBackground(Void... voids) {
                if (teachInfo != null) {
                    // The avatar is sent only when the file exists on disk, and it goes as Base64
                    // text in a form field.
                    if (teachInfo.getAvatarFile() != null && teachInfo.getAvatarFile().exists()) {
                        params.put("avatar", Base64Util.encodePic(teachInfo.getAvatarFile()));
                    }
                    params.put("introduce", teachInfo.getIntroduce());
                    params.put("skype", teachInfo.getSkypeId());
                    if (teachInfo.getAudioIntroduce() != null && teachInfo.getAudioIntroduce().exists()) {
                        try {
                            // Put as a File, so loopj sends the audio as a multipart file part. If
                            // the file is missing at that moment, the trace is printed and the
                            // field is left out.
                            params.put("introduce_audio", teachInfo.getAudioIntroduce());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // The length is sent only when positive. applyAsTeacher sends it in every
                    // case.
                    if (teachInfo.getAudioTimeLength() > 0) {
                        params.put("audio_time_length", teachInfo.getAudioTimeLength());
                    }
                } else {
                    // A null teachInfo still leads to a request carrying only the token, because
                    // onPostExecute runs anyway.
                    LogUtil.w("applyUpdateTeacherInfo", "teachInfo == null");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, so the request is started from there with
                // the completed params.
                request(Method.POST, "teachers/teacher", params, new CallbackWrapper<>(callback, UserInfo.class));
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());

    }

    /**
     * Same two-phase AsyncTask pattern as applyUpdateTeacherInfo. Real name and gender are always
     * sent. Nationality, introduction and Skype id are sent only when non-empty, and the response
     * data is left unconverted.
     */
    public void applyAsTeacher(final TeacherInfo teachInfo, final Callback callback) {

        new AsyncTask<Void, Void, Void>() {

            RequestParams params = new RequestParams();

            @Override
            protected Void doInBackground(Void... voids) {
                if (teachInfo != null) {
                    params.put("name", teachInfo.getRealName());
                    if (teachInfo.getAvatarFile() != null && teachInfo.getAvatarFile().exists()) {
                        params.put("avatar", Base64Util.encodePic(teachInfo.getAvatarFile()));
                    }
                    // Gender is sent in text form, for example 1 becomes "1".
                    params.put("gender", teachInfo.getGender() + "");
                    if (!TextUtils.isEmpty(teachInfo.getNationality())) {
                        params.put("nationality", teachInfo.getNationality());
                    }
                    if (!TextUtils.isEmpty(teachInfo.getIntroduce())) {
                        params.put("introduce", teachInfo.getIntroduce());
                    }
                    if (!TextUtils.isEmpty(teachInfo.getSkypeId())) {
                        params.put("skype", teachInfo.getSkypeId());
                    }
                    if (teachInfo.getAudioIntroduce() != null && teachInfo.getAudioIntroduce().exists()) {
                        try {
                            params.put("introduce_audio", teachInfo.getAudioIntroduce());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent even when it is 0, in contrast to the positive-only check in
                    // applyUpdateTeacherInfo.
                    params.put("audio_time_length", teachInfo.getAudioTimeLength());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                request(Method.POST, "teachers/apply", params, new CallbackWrapper(callback));
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * 订单详情
     *
     * @param userId
     * @param role 角色:1 老师; 0学生
     * @param orderId
     * @param callback
     */
    public void getOrderDetail(int userId, int role, String orderId, Callback<OrderInfo> callback) {
        // The order id goes both into the path and into the order_id parameter. role is 1 for a
        // teacher and 0 for a student, per the doc.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId + "");
        params.put("role", role + "");
        params.put("order_id", orderId);
        request(Method.GET, "orders/" + orderId, params, new CallbackWrapper(callback, OrderInfo.class));
    }

    /**
     * @param orderId 订单编号
     * @param user_id 支付用户id
     * @param channel 支付渠道
     */
    public void getPayCharge(String orderId, String user_id, String couponId, String channel, Callback<String> callback) {
        // user_coupon_id is added only when a coupon id is given. StringCallbackWrapper hands the
        // payment data back as raw text instead of a typed object.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id);
        params.put("channel", channel);
        if (!TextUtils.isEmpty(couponId)) {
            params.put("user_coupon_id", couponId);
        }
        //获取支付信息
        request(Method.GET, "mul_pay/" + orderId, params, new StringCallbackWrapper(callback));
    }

    /**
     * @param user_id       老师 user_id
     * @param paymentInfo 保存的基本信息
     */
    public void updateTeacherPaymentInfo(int user_id, PaymentInfo paymentInfo, Callback callback) {
        // With a null paymentInfo, only user_id and the token are sent.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        if (paymentInfo != null) {
            params.put("real_name", paymentInfo.getRealName());
            params.put("paypal_account", paymentInfo.getPaypalAccount());
        }
        request(Method.PUT, "users/user_payment", params, new CallbackWrapper(callback));
    }

    /**
     * 兑换优惠券
     *
     * @param user_id
     * @param discount_code
     * @param callback
     */
    public void exchangeCoupons(int user_id, String discount_code, Callback<Coupon> callback) {
        // Sends the code the user entered, and the response data is parsed as a Coupon.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("discount_code", discount_code);
        request(Method.POST, "coupons/exchange", params, new CallbackWrapper<>(callback, Coupon.class));
    }

    /**
     * 获取老师个人信息
     *
     * @param user_id
     * @param callback
     */
    public void getTeacherSelfInfo(int user_id, Callback<TeacherSelfInfo.Data> callback) {
        // Sent to calls/teacher, and the response data is parsed as TeacherSelfInfo.Data.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        request(Method.GET, "calls/teacher", params, new CallbackWrapper<>(callback, TeacherSelfInfo.Data.class));
    }

    /**
     * 获取申请状态
     * 用户申请信息
     *
     * @param user_id
     * @param callback
     */
    public void getApplyMessage(int user_id, Callback<ApplyStatus> callback) {
        // Same path as applyAsTeacher but with GET, which reads the application state instead of
        // submitting it.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        request(Method.GET, "teachers/apply", params, new CallbackWrapper<>(callback, ApplyStatus.class));
    }

    /**
     * 发表评论
     *
     * @param user_id  评论人user_id
     * @param teaId    老师id
     * @param ordersn  订单号
     * @param content  评论内容
     * @param level    评论等级
     * @param callback
     */
    public void postEvaluation(int user_id, int teaId, String ordersn, String content, int level, Callback callback) {
        // An empty or null content is left out, while teacher id, order id and level are always
        // sent. For example, level 5 is sent as "5".
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("teacher_id", teaId + "");
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content);
        }
        params.put("order_id", ordersn);
        params.put("level", level + "");
        request(Method.POST, "comment/teacher", params, new CallbackWrapper(callback));
    }


    /**
     * 投诉老师或学生
     *
     * @param user_id
     * @param orderId    订单
     * @param content    理由（必选）
     * @param complainType 投诉类型(必选)
     *                     1:老师授课时表现；
     *                     2：我在付款时遇到了问题；
     *                     3：学生在填写订单时表现；
     *                     4：与计费(充值)有关的其他问题；
     *                     5：其他问题。
     * @param callback
     */
    public void complainSomething(int user_id, String orderId, String content, int complainType, Callback callback) {
        // complainType is sent unchecked as type. The doc lists 1 to 5, matching the constants at
        // the top of the class.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("order_id", orderId);
        params.put("content", content);
        params.put("type", complainType + "");
        request(Method.POST, "complain", params, new CallbackWrapper(callback));
    }

    /**
     * 反馈
     *
     * @param user_id
     * @param content  内容
     * @param callback
     */
    public void feedback(int user_id, String content, Callback<Feedback> callback) {
        // A non-positive id is sent as 0, for example -1 becomes "0".
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", (user_id <= 0 ? 0 : user_id) + "");
        params.put("content", content);
        request(Method.POST, "feedback", params, new CallbackWrapper<>(callback, Feedback.class));
    }

    /**
     * 发送日志
     *
     * @param user_id
     * @param feedback_id
     * @param file
     * @param callback
     * @throws FileNotFoundException
     */
    public void sendLogs(int user_id, int feedback_id, File file, Callback callback) throws FileNotFoundException {
        // Builds RequestParams directly instead of a map. The log file is Base64-encoded into the
        // data field on the calling thread.
        RequestParams params = new RequestParams();
        params.put("user_id", (user_id <= 0 ? 0 : user_id) + "");
        // Put as an int. RequestParams sends it in its string form, the same as the decimal-text
        // ids elsewhere.
        params.put("feedback_id", feedback_id);
        params.put("data", Base64Util.encode(file));
        request(Method.POST, "upload/wap_logs", params, new CallbackWrapper(callback));
    }

    /**
     * 申请修改老师
     *
     * @param user_id  学生ID
     * @param ordersn  订单id
     * @param content  申请修改老师的理由
     * @param callback
     */
    public void applyChangeCommentTeacher(int user_id, String ordersn, String content, Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("order_id", ordersn);
        params.put("content", content);
        request(Method.POST, "comment/apply", params, new CallbackWrapper(callback));
    }

    /**
     * 优惠券列表
     *
     * @param user_id
     * @param type      状态 1有效 2无效（已用，过期）
     * @param page
     * @param callback
     */
    public void getCouponsList(int user_id, String orderID, int type, int page, Callback<DataList<Coupon>> callback) {
        // type is sent as "status", with 1 for valid and 2 for used or expired. Pages are fixed at
        // 20 rows, and order_id is added only when given.
        HashMap<String, String> params = new HashMap<>();
        params.put("status", type + "");
        params.put("page", page + "");
        params.put("listrows", 20 + "");
        if (!TextUtils.isEmpty(orderID)) {
            params.put("order_id", orderID);
        }
        request(Method.GET, "coupons/" + user_id, params, new ListCallbackWrapper(callback, Coupon.class));

    }

    /**
     * 获取在线的老师
     *
     * @param user_id  用户id
     * @param page     第几页
     * @param callback
     */
    public void getTeachers(int user_id, int page, Callback<DataList<Teachers.Item>> callback) {
        // Page size is fixed at 20. The response's data.list items are parsed as Teachers.Item.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("page", page + "");
        params.put("listrows", "20");
        request(Method.GET, "teachers", params, new ListCallbackWrapper(callback, Teachers.Item.class));
    }

    /**
     * 学生看到的老师评论
     *
     * @param teaId    老师id
     * @param page     第几页
     * @param raws     每页几条
     * @param callback
     */
    public void getProfileTeacherList(int teaId, int page, int raws, Callback<DataList<ProfileTeacherListInfo>> callback) {
        // The teacher id goes both into the path and into teacher_id. raws sets listrows.
        HashMap<String, String> params = new HashMap<>();
        params.put("teacher_id", teaId + "");
        params.put("page", page + "");
        params.put("listrows", raws + "");
        request(Method.GET, "comment/teacher/" + teaId, params, new ListCallbackWrapper(callback, ProfileTeacherListInfo.class));
    }

    /**
     * 聊天记录列表
     *
     * @param user_id  用户ID
     * @param role     1老师0学生（必传）
     * @param start_time 开始时间(毫秒时间戳)
     * @param status   可多选 用”，“分开
     * @param page     第几页(必传)
     * @param raws     一页几条
     * @param callback
     */
    public void getChatRecordsList(int user_id, int role, long start_time, String status, int page, int raws, Callback<DataList<ChatRecordsListInfo>> callback) {
        // status can hold several values separated by commas. It is left out when empty.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("role", role + "");
        params.put("page", page + "");
        params.put("listrows", raws + "");
        if (!TextUtils.isEmpty(status)) {
            params.put("status", status);
        }

        // 只接受毫秒级时间戳, 以秒发送
        if (start_time > 0) {
            // A millisecond stamp for a recent moment gives a ratio near 1. A seconds-based stamp
            // for the same moment is about 1000 times smaller, so its ratio is about 1000, which
            // is at least 500, and start_time is left out. An accepted stamp is sent in seconds,
            // for example 1500000 ms becomes "1500".
            long start_time_retain = System.currentTimeMillis() / start_time;
            if (start_time_retain < 500) {
                params.put("start_time", start_time / 1000 + "");
            }
        }
        request(Method.GET, "orders", params, new ListCallbackWrapper(callback, ChatRecordsListInfo.class));
    }

    /**
     * 我的未接电话
     *
     * @param user_id  老师id 必传
     * @param page     第几页
     * @param raw      每页几条
     * @param callback
     */
    public void getMyBadRecords(int user_id, int page, int raw, Callback<DataList<String>> callback) {
        // The list items are read as plain strings. ListCallbackWrapper handles String specially
        // for this.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user_id + "");
        params.put("page", page + "");
        params.put("listrows", raw + "");
        request(Method.GET, "calls/missed", params, new ListCallbackWrapper(callback, String.class));
    }


    /**
     * 获取账户余额
     *
     * @param callback
     */
    public void getBalance(Callback<Balance> callback) {
        // Uses an empty RequestParams, so the only parameter sent is the token.
        request(Method.GET, "users/balance", new RequestParams(), new CallbackWrapper<>(callback, Balance.class));
    }

    /**
     * @param page     第几页
     * @param raw      每页几条
     * @param callback
     */
    public void getBalanceFlow(int page, int raw, Callback<DataList<BalanceItem>> callback) {
        // Pages the current user's fund flow, and the user comes from the token, since no user id
        // is sent.
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("listrows", raw + "");
        request(Method.GET, "users/fund_flow", params, new ListCallbackWrapper(callback, BalanceItem.class));
    }


    /**
     * 充值价格列表
     *
     * @param callback
     */
    public void getRechargeAmountList(Callback<DataList<RechargeItem>> callback) {
        // No parameters besides the token. The items are parsed as RechargeItem.
        request(Method.GET, "recharge/list", new RequestParams(), new ListCallbackWrapper(callback, RechargeItem.class));
    }


    /**
     * @param amount 充值金额(必传)
     * @param channel 支付渠道
     * @param callback
     */
    public void getPrepaid(String amount, String receive_amount, String channel, Callback<String> callback) {
        // The amounts are passed through as the caller's strings. The response data comes back as
        // raw text for the payment step.
        HashMap<String, String> params = new HashMap<>();
        params.put("amount", amount);
        params.put("receive_amount", receive_amount);
        params.put("channel", channel);
        request(Method.GET, "recharge/pay", params, new StringCallbackWrapper(callback));
    }


    /**
     * @param id       充值返回的推荐号(必传)
     * @param callback
     */
    public void postRecharge(String id, Callback<String> callback) {
        // Sends the recharge id returned by the payment step, and the response data is kept as
        // text.
        HashMap<String, String> params = new HashMap<>();
        params.put("recharge_id", id);
        request(Method.POST, "recharge/sync_notify", params, new StringCallbackWrapper(callback));
    }

    /**
     * start（客服）
     *
     * @param callback
     */
    public void getMessage(Callback<Message> callback) {
        // The empty map leads to a request that carries only the token.
        HashMap<String, String> params = new HashMap<>();
        request(Method.GET, "messages", params, new CallbackWrapper(callback, Message.class));
    }

    /**
     * start（分享）
     *
     * @param callback
     */
    public void getShareLink(Callback<Link> callback) {
        // Like getMessage, this sends only the token, and the data is parsed as Link.
        HashMap<String, String> params = new HashMap<>();
        request(Method.GET, "share/link", params, new CallbackWrapper(callback, Link.class));
    }

    /**
     * POST to collection/teacher adds the teacher. collectionDel sends DEL to the same path, and
     * getCollection sends GET to it.
     */
    public void collectionSave(String teacherId, Callback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tid", teacherId);
        request(Method.POST, "collection/teacher", params, new StringCallbackWrapper(callback));
    }

    public void collectionDel(String teacherId, Callback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tid", teacherId);
        // DEL takes the entity branch of request, so tid travels in the form body and not in the
        // query.
        request(Method.DEL, "collection/teacher", params, new StringCallbackWrapper(callback));
    }

    /**
     * Lists the collected teachers as Teachers.Item, and only the token is sent.
     */
    public void getCollection(Callback<DataList<Teachers.Item>> callback) {
        HashMap<String, String> params = new HashMap<>();
        request(Method.GET, "collection/teacher", params, new ListCallbackWrapper(callback, Teachers.Item.class));

    }

    /**
     * 获取老师的粉丝列表
     *
     * @param callback
     */
    public void getFans(Callback<DataList<Teachers.Item>> callback) {
        // Uses the same item type as getCollection but reads collection/fans.
        HashMap<String, String> params = new HashMap<>();
        request(Method.GET, "collection/fans", params, new ListCallbackWrapper(callback, Teachers.Item.class));

    }


    /**
     * Connects loopj's text response events to a Callback. description holds the method and path,
     * for example "POST:feedback", and is used only in log lines.
     */
    public static class ResponseHandler<T> extends TextHttpResponseHandler {

        private Callback<T> mCallback;
        private String description;

        /**
         * Leaves description null, so this handler's log lines show "(null)".
         */
        ResponseHandler(Callback<T> callback) {
            mCallback = callback;
        }

        ResponseHandler(Callback<T> callback, String descroption) {
            mCallback = callback;
            this.description = descroption;
        }

        /**
         * The superclass runs first, then the callback hears about the start. The same order holds
         * for onFinish.
         */
        @Override
        public void onStart() {
            super.onStart();
            if (mCallback != null) {
                mCallback.onStart();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (mCallback != null) {
                mCallback.onFinish();
            }
        }

        /**
         * Forwards the status code, the body text and the throwable, but drops the headers.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.i("ApiClient", "(" + description + ")onFailure:" + statusCode + "\t" + headers + statusCode + responseString
                    + throwable);
            if (mCallback != null) {
                mCallback.onFailure(statusCode, responseString, throwable);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.i("ApiClient", "(" + description + ")onSuccess:" + statusCode + "\t" + responseString);
            // The TypeToken captures T as an unresolved type variable, so Gson parses data into
            // generic maps, lists and primitives. The wrapper callbacks below convert it to the
            // real type.
            Result<T> result;
            Type type = new TypeToken<Result<T>>() {
            }.getType();
            try {
                // A body that is not valid JSON for Result throws here, and the catch turns that
                // into onFailure with the same status code.
                result = new Gson().fromJson(responseString, type);
            } catch (Exception e) {
                // A body that is no Result is a failed call, not an empty success.
                e.printStackTrace();
                if (mCallback != null) {
                    mCallback.onFailure(statusCode, responseString, e);
                }
                return;
            }
            // Only a body that parsed reaches this point. The callback is normally one of the
            // wrapper classes, which re-types data.
            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
        }
    }


    /**
     * Extends the raw Callback so it can accept the untyped Result from ResponseHandler. It
     * forwards start, finish and failure, and on success it converts data into clazz before
     * calling the inner callback.
     */
    public static class CallbackWrapper<T> extends Callback {

        Callback<T> callbackInner;

        Class<T> clazz;

        /**
         * clazz selects the type for the data object. The anonymous subclass in
         * getVerificationCode passes Object.class here.
         */
        public CallbackWrapper(Callback<T> callback, Class<T> clazz) {
            this.clazz = clazz;
            callbackInner = callback;
        }

        /**
         * Without clazz, onSuccess skips conversion, and the inner callback gets data as Gson
         * produced it.
         */
        public CallbackWrapper(Callback<T> callback) {
            callbackInner = callback;
        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable throwable) {
            // Each forwarding method calls super first and then the inner callback, so the base
            // Callback behaviour runs before the caller's.
            super.onFailure(statusCode, responseString, throwable);
            if (callbackInner != null) {
                callbackInner.onFailure(statusCode, responseString, throwable);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (callbackInner != null) {
                callbackInner.onFinish();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (callbackInner != null) {
                callbackInner.onStart();
            }
        }

        @Override
        public void onSuccess(Result result) {

            // Serializing the Result again brings the generic data back to JSON text, which Gson
            // can then parse as clazz.
            Gson gson = new Gson();

            // Gson leaves out null fields by default. A null data therefore makes has("data")
            // false, and the result passes through unchanged.
            String json = gson.toJson(result);

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(json);

                if (jsonObject.has("data") && clazz != null) {
                    // optJSONObject gives null when data is an array, string or number. The
                    // NullPointerException that follows is caught below, and data keeps its
                    // generic form.
                    T data = gson.fromJson(jsonObject.optJSONObject("data").toString(), clazz);
                    result.setData(data);
                }
            } catch (Exception e) {
                // The broad catch means no conversion error stops the inner callback from being
                // called.
                e.printStackTrace();
            }

            // Runs whether or not the conversion worked, so the caller must cope with data that is
            // not yet a clazz instance.
            if (callbackInner != null) {
                callbackInner.onSuccess(result);
            }
        }
    }

    /**
     * Expects data to be an object holding a list array and a total count. It builds a DataList of
     * clazz items and stores it back into result.
     */
    public static class ListCallbackWrapper<T> extends Callback {


        Callback<DataList<T>> callbackInner;

        Class<T> clazz;

        /**
         * clazz is the element type, for example Coupon.class for getCouponsList.
         */
        public ListCallbackWrapper(Callback<DataList<T>> callback, Class<T> clazz) {
            this.clazz = clazz;
            callbackInner = callback;
        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable throwable) {
            // Failures are forwarded unchanged, because only successful results have a data field
            // to convert.
            super.onFailure(statusCode, responseString, throwable);
            if (callbackInner != null) {
                callbackInner.onFailure(statusCode, responseString, throwable);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (callbackInner != null) {
                callbackInner.onFinish();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (callbackInner != null) {
                callbackInner.onStart();
            }
        }

        @Override
        public void onSuccess(Result result) {

            // Serializes the Result again, as CallbackWrapper does, so the generic data can be
            // walked with org.json.
            Gson gson = new Gson();

            String json = gson.toJson(result);

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(json);

                if (jsonObject.has("data") && clazz != null) {

                    // getJSONObject throws JSONException when data is not an object. The catch
                    // below then passes the result on unconverted.
                    JSONObject jsonDataObj = jsonObject.getJSONObject("data");
                    DataList<T> datalist = new DataList<>();
                    List<T> list = new ArrayList<>();

                    // A missing or non-array list leaves the list empty while total is still read.
                    // For example, {"total":3} gives an empty list with total 3.
                    JSONArray jsonarray = jsonDataObj.optJSONArray("list");
                    if (jsonarray != null) {
                        for (int i = 0; i < jsonarray.length(); i++) {

                            //String类型的元素按字符串取出再解析
                            if (String.class.equals(clazz)) {

                                String t = jsonarray.getString(i);
                                list.add(new Gson().fromJson(t, clazz));

                            } else {


                                // A non-object element throws JSONException, which ends the whole
                                // loop. The partly built list is then dropped, and data stays
                                // generic.
                                JSONObject jsonObj = jsonarray.getJSONObject(i);

                                if (jsonObj != null) {
                                    T t = new Gson().fromJson(jsonObj.toString(), clazz);
                                    list.add(t);
                                }
                            }
                        }
                    }

                    // A missing total becomes 0.
                    datalist.setTotal(jsonDataObj.optInt("total", 0));
                    datalist.setList(list);

                    // Replaces the generic data only after the whole list has been built.
                    result.setData(datalist);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Called whether or not the conversion finished.
            if (callbackInner != null) {
                callbackInner.onSuccess(result);
            }
        }
    }

    /**
     * For endpoints whose data the caller reads as raw text, such as payment charges and
     * recharges.
     */
    public static class StringCallbackWrapper extends Callback {


        Callback<String> callbackInner;

        /**
         * There is no class argument, because the target type is always String.
         */
        public StringCallbackWrapper(Callback<String> callback) {
            callbackInner = callback;
        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable throwable) {
            super.onFailure(statusCode, responseString, throwable);
            if (callbackInner != null) {
                callbackInner.onFailure(statusCode, responseString, throwable);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (callbackInner != null) {
                callbackInner.onFinish();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (callbackInner != null) {
                callbackInner.onStart();
            }
        }

        @Override
        public void onSuccess(Result result) {

            Gson gson = new Gson();

            String json = gson.toJson(result);

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);

                // A missing or null data is left out of the serialized JSON, so the result passes
                // through without setData.
                if (jsonObject.has("data")) {

                    // Android's JSONObject.getString converts a non-string value to a string. Data
                    // that is an object therefore becomes its JSON text.
                    String dataString = jsonObject.getString("data");

                    result.setData(dataString);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            // Receives the result with data as text whenever the conversion succeeded.
            if (callbackInner != null) {
                callbackInner.onSuccess(result);
            }
        }
    }

}
