/*
 * Implements the messaging client on the NetEase NIM SDK, mostly by forwarding each call to an SDK
 * service and wrapping SDK callbacks and observers in this app's interfaces. Setup depends on
 * order: setNimAppKey and notificationConfig store values that init reads while building
 * SDKOptions, and the saved login info from NimPreferences is passed in at the same moment.
 * Incoming messages come through one shared SDK observer, registered on the first
 * observeReceiveMessage and dispatched per session by ClientProxy. Recent-contact and
 * message-status observers are wrapped, and their wrappers are kept so they can be unregistered.
 */
package com.tordezo.coolchat.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NimClientProxy extends ClientProxy {

    /**
     * Static and read only when init builds the options, so it must be set before init; a later
     * change is not passed to the SDK again.
     */
    private static String nimAppKey;

    /**
     * Set in init and used by setLoginInfo, so setLoginInfo needs init to have run.
     */
    private Context context;

    /**
     * Stays null until the first observeReceive and then holds mObserver; it only guards against
     * registering the shared observer twice.
     */
    private Observer<List<IMMessage>> incomingMessageObserver;

    private Observer<List<IMMessage>> mObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> imMessages) { // 将收到的消息分发给对应会话的观察者
            // Example: a batch holding one message from session A (P2P) and one from team B
            // becomes two lookups, Info(A, P2P) and Info(B, Team), each reaching its own observer
            // if one is registered.
            if (imMessages != null && imMessages.size() > 0) {
                for (int i = 0; i < imMessages.size(); i++) {
                    IMMessage m = imMessages.get(i);
                    onReceiveMessage(m.getSessionId(), m.getSessionType(), m);
                }
            }
        }
    };

    /**
     * Both values are stored by notificationConfig and read only in options during init, so
     * notificationConfig must come before init to take effect.
     */
    private Class<? extends Activity> notificationConfigClass;
    @DrawableRes
    private int notificationConfigSmallIcon;

    @Override
    public void notificationConfig(Class<? extends Activity> activityClass, @DrawableRes int smallIconDefault) {
        this.notificationConfigClass = activityClass;
        this.notificationConfigSmallIcon = smallIconDefault;
    }

    public static void setNimAppKey(String key) {
        nimAppKey = key;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        // The saved login info, or null when none is stored, goes in together with the options,
        // and options reads the notification fields and the app key at this point.
        NIMClient.init(context, loginInfo(context), options(context, nimAppKey));
    }

    @Override
    public void queryRecentContacts(final QueryRecentCallback callback) {
        // Each SDK outcome is passed straight to the matching method of the caller's callback,
        // unchanged.
        NIMClient.getService(MsgService.class).queryRecentContacts()
                .setCallback(new RequestCallback<List<RecentContact>>() {
                    @Override
                    public void onSuccess(List<RecentContact> recentContacts) {
                        callback.onSuccess(recentContacts);
                    }

                    @Override
                    public void onFailed(int i) {
                        callback.onFailed(i);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        callback.onException(throwable);
                    }
                });
    }

    @Override
    public void observeRecentContactsChanged(final RecentChangedObserver observer) {
        if (observer == null) {
            // null stops the observer registered last.
            NIMClient.getService(MsgServiceObserve.class).observeRecentContact(recentObserver, false);
            recentObserver = null;
        } else {
            // The SDK sees this wrapper, not the caller's observer, so it has to be kept in
            // recentObserver in order to be unregistered later.
            Observer<List<RecentContact>> mObserver = new Observer<List<RecentContact>>() {
                @Override
                public void onEvent(List<RecentContact> recentContacts) {
                    observer.onChanged(recentContacts);
                }
            };
            recentObserver = mObserver;
            NIMClient.getService(MsgServiceObserve.class).observeRecentContact(mObserver, true);
        }
    }

    private Observer<List<RecentContact>> recentObserver;

    @Override
    public void queryMessageRecord(IMMessage from, int limit, final MessageRecordCallback callback) {
        // Asks for up to limit messages older than the anchor message from, and passes the result
        // through unchanged.
        NIMClient.getService(MsgService.class)
                .queryMessageListEx(from, QueryDirectionEnum.QUERY_OLD, limit, true)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> imMessages) {
                        callback.onSuccess(imMessages);
                    }

                    @Override
                    public void onFailed(int i) {
                        callback.onFailed(i);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        callback.onException(throwable);
                    }
                });
    }

    @Override
    public void setChatWith(String receiverId, SessionTypeEnum sessionType) {
        NIMClient.getService(MsgService.class).setChattingAccount(receiverId, sessionType);
    }

    @Override
    public void setChatWithAll() {
        // Uses the literal "all" with no session type, while setChatWithNull uses the SDK's own
        // none constant.
        NIMClient.getService(MsgService.class).setChattingAccount("all", SessionTypeEnum.None);
    }

    @Override
    public void setChatWithNull() {
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
    }

    @Override
    public void observeMsgStatus(final MessageObserver messageObserver, boolean register) {
        // Each observer's wrapper is kept, so that it can be unregistered again.
        Observer<IMMessage> status = statusObservers.remove(messageObserver);
        // Any earlier wrapper for the same observer is unregistered first, so calling twice with
        // register true leaves one active wrapper, and register false just removes it.
        if (status != null) {
            NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(status, false);
        }
        if (register) {
            status = new Observer<IMMessage>() {
                @Override
                public void onEvent(IMMessage imMessage) {
                    messageObserver.onEvent(imMessage);
                }
            };
            statusObservers.put(messageObserver, status);
            NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(status, true);
        }
    }

    /**
     * Keyed by the caller's MessageObserver, so lookups depend on its equals and hashCode.
     */
    private final Map<MessageObserver, Observer<IMMessage>> statusObservers = new HashMap<>();

    @Override
    public void sendMessage(IMMessage message) {
        // The second argument is the only difference from resendMessage, which passes true.
        NIMClient.getService(MsgService.class).sendMessage(message, false);
    }

    @Override
    public void resendMessage(IMMessage message) {
        NIMClient.getService(MsgService.class).sendMessage(message, true);
    }

    @Override
    public void observeReceive(String receiverId, SessionTypeEnum type) {
        // One SDK observer serves all sessions. Later calls for any id or type register nothing
        // more, because routing happens in onReceiveMessage.
        if (incomingMessageObserver == null) {
            incomingMessageObserver = this.mObserver;
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
        }
    }

    @Override
    public void login(String account, String token, final LoginCallback callback) {
        RequestCallback<LoginInfo> request = new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                // Reports the account and token from the LoginInfo the SDK returns, not the
                // arguments passed to login.
                callback.onSuccess(param.getAccount(), param.getToken());
            }

            @Override
            public void onFailed(int code) {
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                callback.onException(exception);
            }
        };
        NIMClient.getService(AuthService.class).login(new LoginInfo(account, token)).setCallback(request);
    }

    @Override
    public void logout() {
        NIMClient.getService(AuthService.class).logout();
    }

    @Override
    public void observeLogStatusChanged(final LogStatusObserver observer) {
        // A new wrapper is registered on every call and no reference to it is kept, so this class
        // cannot unregister it.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(new Observer<StatusCode>() {
            @Override
            public void onEvent(StatusCode code) {
                observer.onChanged(code);
            }
        }, true);
    }

    @Override
    public StatusCode getLogStatus() {
        // Read from the SDK on each call, not cached here.
        return NIMClient.getStatus();
    }

    private SDKOptions options(Context context, String nimAppKey) {
        SDKOptions options = new SDKOptions();
        // Whatever setNimAppKey stored, which is null if it was never called.
        options.appKey = nimAppKey;

        if (notificationConfigClass != null) {// 如果将新消息通知提醒托管给SDK完成，需要添加以下配置。
            StatusBarNotificationConfig config = new StatusBarNotificationConfig();
            config.notificationEntrance = notificationConfigClass;
            config.notificationSmallIconId = notificationConfigSmallIcon;
            config.ring = true;
            options.statusBarNotificationConfig = config;
        }

        // Supplies no user info, avatar or icon (null or 0), and returns one fixed display name
        // for every account and session.
        options.userInfoProvider = new UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String s) {
                return null;
            }

            @Override
            public int getDefaultIconResId() {
                return 0;
            }

            @Override
            public Bitmap getTeamIcon(String s) {
                return null;
            }

            @Override
            public Bitmap getAvatarForMessageNotifier(String s) {
                return null;
            }

            @Override
            public String getDisplayNameForMessageNotifier(String s, String s1, SessionTypeEnum sessionTypeEnum) {
                return "Tollk";
            }
        };
        // 配置保存图片，文件，log等数据的目录
        options.sdkStorageRootPath = getDiskCacheDir(context) + "/" + "nim";

        // 配置是否需要预下载附件缩略图
        options.preloadAttach = false;

        return options;
    }

    private LoginInfo loginInfo(Context context) {
        // Null unless both account and token were saved earlier.
        return NimPreferences.getLoginInfo(context);
    }

    @Override
    public void setLoginInfo(String account, String token) {
        // Writes through the context kept by init; the saved pair is read back the next time init
        // runs.
        NimPreferences.setLoginInfo(context, account, token);
    }

}
