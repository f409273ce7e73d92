/*
 * Runs the client's sign-in lifecycle over the one socket held by SocketConnectionController: full
 * login with an encrypted password, token re-login used by ReConnectManager, logout, and kick-off
 * and expired-token results. Each login path first reconnects and sends its packet only from the
 * connect listener's onSuccess. It then decodes the reply in a send callback and branches on the
 * header status code. Success stores the user in CurrentUserManager; some failures log out.
 * Results are both posted on EventBus and passed to the optional caller callback. init, and
 * SocketConnectionController's and ReConnectManager's init, must run before any login or logout.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.entity.LoginParam;
import com.tordezo.coolchat.im.entity.ReLoginParam;
import com.tordezo.coolchat.im.network.SocketThread;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.IMLoginPacket;
import com.tordezo.coolchat.im.network.proto.IMLoginRespPacket;
import com.tordezo.coolchat.im.network.proto.IMReLoginPacket;
import com.tordezo.coolchat.im.network.proto.IMReLoginRespPacket;
import com.tordezo.coolchat.im.network.proto.NoParmPacket;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.AESUtil;
import com.tordezo.coolchat.utils.ConfigUtil;
import com.tordezo.coolchat.utils.DeviceUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

import java.security.GeneralSecurityException;

public class LoginManager {
    /**
     * Preferences key for the persisted kicked-out flag. Logout does not clear it; only
     * resetHasBeenKickOff does.
     */
    private static String KET_hasBeenKickedOut = "KEY_LoginManager_hasBeenKickedOut";
    /**
     * Broadcast action sent by the kick-off handler just before it logs out.
     */
    public final static String USER_HAS_BEEN_KICKOFF = "user_has_been_kickoff";
    public final static String CURRENT_USER_ID = "current_user_id";
    public final static String CURRENT_USER_TYPE = "current_user_type";
    public static final int ROLE_STUDENT = 0;
    public static final int ROLE_TEACHER = 1;

    private Context ctx;
    /**
     * Set by the private reLogin before connecting and read later by reLoginImpl and onReLoginOk,
     * so a second re-login started before the first answers overwrites what the first will store.
     */
    private ReLoginParam reLoginParam;

    private static LoginManager inst;

    /**
     * Creates the singleton once; later calls keep the first context. Until this runs, instance()
     * returns null.
     */
    public static void init(Context ctx) {
        LogUtil.d(TagUtil.LINK, "LoginManager init");
        if (inst == null) {
            inst = new LoginManager(ctx);
        }
    }

    public static LoginManager instance() {
        return inst;
    }

    /**
     * Registering lets onEvent(KickOffEvent) also receive kick-off events posted on EventBus,
     * besides the direct calls made below.
     */
    private LoginManager(Context ctx) {
        this.ctx = ctx;
        EventBus.getDefault().register(this);
    }

    /**
     * connect releases any existing socket thread first; a failed connect reports
     * CODE_SOCKET_NOT_READY through onLoginFailed.
     */
    public void login(final LoginParam loginParam, final LoginCallback loginCallback) {
        LogUtil.i(TagUtil.LINK_LOGIN, "start login, loginParam:" + loginParam);
        SocketConnectionController.instance().connect(ProtoConstants.serverIp, ProtoConstants.serverPort,
                new SocketThread.ChannelLinkListener() {
                    @Override
                    public void onSuccess() {
                        loginImpl(loginParam, loginCallback);
                    }

                    @Override
                    public void onFailed() {
                        onLoginFailed(ProtoConstants.CODE_SOCKET_NOT_READY, loginCallback);
                    }
                });
    }

    /**
     * An empty token is only logged, with no callback or event. A failed connect calls the
     * callback directly, bypassing onReLoginFailed and its EventBus post, then hands over to
     * ReConnectManager.
     */
    private void reLogin(final ReLoginParam reLoginParam, @Nullable final ReLoginCallback reLoginCallback) {
        LogUtil.i(TagUtil.LINK_RELOGIN, "reLogin, param:" + reLoginParam);
        if (TextUtils.isEmpty(reLoginParam.getToken())) {
            LogUtil.e(TagUtil.LINK_RELOGIN, "relogin, token is empty");
        } else {
            this.reLoginParam = reLoginParam;
            SocketConnectionController.instance().connect(ProtoConstants.serverIp, ProtoConstants.serverPort,
                    new SocketThread.ChannelLinkListener() {
                        @Override
                        public void onSuccess() {
                            reLoginImpl(reLoginCallback);
                        }

                        @Override
                        public void onFailed() {
                            if (reLoginCallback != null) {
                                reLoginCallback.onReLoginFailed(new LoginEvents.ReLoginFailEvent(ProtoConstants.CODE_SOCKET_NOT_READY));
                            }
                            handleConnectFailed();
                        }
                    });
        }
    }

    /**
     * The logoff packet goes out while the socket is still open, and only then is it closed. It is
     * sent without a callback, so no reply is awaited. Disabling reconnection cancels any pending
     * alarm and resets the backoff.
     */
    public void stop() {
        //登出
        SocketConnectionController.instance().send(new NoParmPacket(ProtoConstants.SID_LOGIN, ProtoConstants.CID_LOGOFF), null);

        LogUtil.d(TagUtil.LINK, "disable because of logout");
        ReConnectManager.instance().setEnabled(false);

        SocketConnectionController.instance().close();
    }

    public void logout() {
        LogUtil.i(TagUtil.LINK_LOGIN, "logout");
        CurrentUserManager.instance(ctx).reset();
        stop();
    }

    /**
     * Logs out, finishes the activities through AppManager, then starts the given intent from the
     * caller's context.
     */
    public void skipToLogin
            (Context context, Intent intent) {
        instance().logout();

        AppManager.getInstance().finishAllActivity();
        context.startActivity(intent);
    }

    /**
     * Unlike login, transport errors keep their own code here, e.g. CODE_SOCKET_NO_ANSWER after
     * the default 15 s timeout.
     */
    private void reLoginImpl(@Nullable final ReLoginCallback reLoginCallback) {
        LogUtil.i(TagUtil.LINK_RELOGIN, "reLoginImpl");
        IMReLoginPacket imReLoginPacket = new IMReLoginPacket(reLoginParam.getToken()
                , DeviceUtil.getDeviceKey(ctx), reLoginParam.getRole(), true);
        SocketConnectionController.instance().send(imReLoginPacket,
                new SocketConnectionController.CallBack() {
                    @Override
                    public void onResponse(IMHeader header, DataBuffer dataBuffer) {
                        IMReLoginRespPacket imReLoginRespPacket
                                = IMBasePacket.decode(IMReLoginRespPacket.class, header, dataBuffer);
                        onResponseIMReLoginRespPacket(imReLoginRespPacket, reLoginCallback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        onReLoginFailed(errorCode, reLoginCallback);
                    }
                });
    }

    /**
     * After construction, the password field is replaced by the AES-encrypted form under
     * loginParam.buildConfigKey, with each '=' turned into '*'.
     */
    private void loginImpl(final LoginParam loginParam, final LoginCallback loginCallback) {
        LogUtil.i(TagUtil.LINK_LOGIN, "loginImpl");
        IMLoginPacket loginPacket = new IMLoginPacket(loginParam.id, loginParam.pwd,
                DeviceUtil.getDeviceKey(ctx), loginParam.role, loginParam.internationalAreaCode);
        try {
            String encryptPwd = AESUtil.encrypt(loginParam.buildConfigKey, loginParam.pwd);
            loginPacket.setPassword(encryptPwd.replace('=', '*'));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        SocketConnectionController.instance().send(loginPacket,
                new SocketConnectionController.CallBack() {
                    @Override
                    public void onResponse(IMHeader header, DataBuffer dataBuffer) {
                        IMLoginRespPacket imLoginRespPacket
                                = IMBasePacket.decode(IMLoginRespPacket.class, header, dataBuffer);
                        onResponseIMLoginRespPacket(imLoginRespPacket, loginCallback);

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // errorCode is ignored: a socket that is not ready and a missing reply
                        // both surface as CODE_TIME_OUT.
                        onLoginFailed(ProtoConstants.CODE_TIME_OUT, loginCallback);
                    }
                }
        );
        // Cleared after sending, so this LoginParam must have its password set again before
        // another login.
        loginParam.pwd = null;
    }

    /**
     * Called only when a re-login's connect fails; ReConnectManager.start does nothing while
     * disabled or offline.
     */
    private void handleConnectFailed() {
        LogUtil.d(TagUtil.LINK, "connect failed");
        LogUtil.i("reconnect", "start because of connect server failed");
        ReConnectManager.instance().start();
    }

    /**
     * CODE_OK in the reply header leads to onLoginOk; any other status goes to onLoginFailed with
     * that code.
     */
    public void onResponseIMLoginRespPacket(IMLoginRespPacket imLoginRespPacket, final LoginCallback loginCallback) {
        LogUtil.i(TagUtil.LINK_LOGIN, "on login result, IMLoginRespPacket:" + imLoginRespPacket);
        short result = imLoginRespPacket.getHeader().getStatusCode();
        if (result == ProtoConstants.CODE_OK) {
            onLoginOk(imLoginRespPacket, loginCallback);
        } else {
            onLoginFailed(result, loginCallback);
        }
    }

    public void onResponseIMReLoginRespPacket(IMReLoginRespPacket imReLoginRespPacket
            , @Nullable final ReLoginCallback reLoginCallback) {
        LogUtil.d(TagUtil.LINK_RELOGIN, "on reLogin result, IMReLoginRespPacket:" + imReLoginRespPacket);
        short result = imReLoginRespPacket.getHeader().getStatusCode();
        if (result == ProtoConstants.CODE_OK) {
            onReLoginOk(imReLoginRespPacket, reLoginCallback);
        } else {
            onReLoginFailed(result, reLoginCallback);
        }
    }

    /**
     * CODE_KICKED runs the kick-off handling, which logs out, before the failure is posted; the
     * EventBus post and the callback each get their own event instance.
     */
    private void onLoginFailed(int statusCode, LoginCallback loginCallback) {
        LogUtil.i(TagUtil.LINK_LOGIN, "onLoginFailed, statusCode:" + statusCode);
        if (statusCode == ProtoConstants.CODE_KICKED) {
            onEvent(new LoginEvents.KickOffEvent(statusCode));
        }
        EventBus.getDefault().post(new LoginEvents.LoginFailedEvent(statusCode));
        if (loginCallback != null) {
            loginCallback.onLoginFailed(new LoginEvents.LoginFailedEvent(statusCode));
        }
    }

    /**
     * A null packet leaves CurrentUserManager untouched but still posts LoginOkEvent and calls
     * back.
     */
    private void onLoginOk(IMLoginRespPacket imLoginRespPacket, LoginCallback loginCallback) {
        LogUtil.i(TagUtil.LINK_LOGIN, "onLoginOk");

        if (imLoginRespPacket != null) {
            CurrentUserManager.instance(ctx).setId(imLoginRespPacket.getUserId());
            CurrentUserManager.instance(ctx).setType(imLoginRespPacket.getType());
            CurrentUserManager.instance(ctx).setToken(imLoginRespPacket.getToken());
        }

        EventBus.getDefault().post(new LoginEvents.LoginOkEvent(imLoginRespPacket));
        if (loginCallback != null) {
            loginCallback.onLoginOk(new LoginEvents.LoginOkEvent(imLoginRespPacket));
        }
    }

    public interface LoginCallback {
        void onLoginFailed(LoginEvents.LoginFailedEvent loginFailedEvent);

        void onLoginOk(LoginEvents.LoginOkEvent loginOkEvent);
    }

    public interface ReLoginCallback {
        void onReLoginFailed(LoginEvents.ReLoginFailEvent reLoginFailEvent);

        void onReLoginOk(LoginEvents.ReLoginOkEvent loginOkEvent);
    }

    /**
     * CODE_KICKED runs the kick-off handling and CODE_TOKEN_EXPIRED logs out, both before the
     * ReLoginFailEvent is posted and passed on.
     */
    private void onReLoginFailed(int statusCode, @Nullable ReLoginCallback reLoginCallback) {
        LogUtil.i(TagUtil.LINK_LOGIN, "onReLoginFailed, statusCode:" + statusCode);
        if (statusCode == ProtoConstants.CODE_KICKED) {
            onEvent(new LoginEvents.KickOffEvent(statusCode));
        } else if (statusCode == ProtoConstants.CODE_TOKEN_EXPIRED) {
            onTokenOutdated();
        }

        EventBus.getDefault().post(new LoginEvents.ReLoginFailEvent(statusCode));
        if (reLoginCallback != null) {
            reLoginCallback.onReLoginFailed(new LoginEvents.ReLoginFailEvent(statusCode));
        }
    }

    /**
     * Stores id, role and token from the request's reLoginParam, not from the reply. No EventBus
     * event is posted here, unlike login; the callback gets the reply's fields, or null when the
     * packet is null.
     */
    private void onReLoginOk(IMReLoginRespPacket imReLoginRespPacket
            , @Nullable ReLoginCallback reLoginCallback) {
        LogUtil.i(TagUtil.LINK_RELOGIN, "onReLoginOk");
        if (imReLoginRespPacket != null) {
            CurrentUserManager.instance(ctx).setId(reLoginParam.getId());
            CurrentUserManager.instance(ctx).setRole(reLoginParam.getRole());
            CurrentUserManager.instance(ctx).setToken(reLoginParam.getToken());
        }
        if (reLoginCallback != null) {
            if (imReLoginRespPacket != null) {
                reLoginCallback.onReLoginOk(new LoginEvents.ReLoginOkEvent(imReLoginRespPacket.getToken()
                        , imReLoginRespPacket.getDeveiceId(), imReLoginRespPacket.getRole(), imReLoginRespPacket.getIsBackground()));
            } else {
                reLoginCallback.onReLoginOk(null);
            }
        }
    }

    /**
     * Reached directly on a CODE_KICKED login or re-login result and for posted KickOffEvents.
     * Sets the persisted flag and broadcasts before logging out.
     */
    public void onEvent(LoginEvents.KickOffEvent event) {
        LogUtil.i(TagUtil.LINK, "onKickOff");
        setHasBeenKickedOut(ctx, true);
        Intent intent = new Intent(USER_HAS_BEEN_KICKOFF);
        ctx.sendBroadcast(intent);
        logout();
    }

    public void onTokenOutdated() {
        LogUtil.i(TagUtil.LINK, "onTokenOutdated");
        logout();
    }

    public static boolean hasBeenKickOff(Context context) {
        return ConfigUtil.globalInstance(context).getBoolean(KET_hasBeenKickedOut, false);
    }

    private static void setHasBeenKickedOut(Context context, boolean hasBeenKickedOut) {
        ConfigUtil.globalInstance(context).putBoolean(KET_hasBeenKickedOut, hasBeenKickedOut);
    }

    /**
     * Needs a stored id above 0 and a non-empty token; otherwise nothing is sent and the callback,
     * if given, gets CODE_RELOGIN_NO_DATA, e.g. for id 0.
     */
    public static void reLogin(Context context, @Nullable ReLoginCallback reLoginCallback) {
        LogUtil.d(TagUtil.LINK_RELOGIN, "reLogin");
        int id = CurrentUserManager.instance(context).getId();
        String token = CurrentUserManager.instance(context).getToken();
        int role = CurrentUserManager.instance(context).getRole();
        if (id > 0 && !TextUtils.isEmpty(token)) {
            ReLoginParam reLoginParam = new ReLoginParam(id, token, role);
            instance().reLogin(reLoginParam, reLoginCallback);
        } else if (reLoginCallback != null) {
            reLoginCallback.onReLoginFailed(
                    new LoginEvents.ReLoginFailEvent(ProtoConstants.CODE_RELOGIN_NO_DATA));
        }
    }

    public static void resetHasBeenKickOff(Context context) {
        setHasBeenKickedOut(context, false);
    }
}
