/*
 * Declares the messaging operations the app relies on, apart from how they are carried out. They
 * cover setup, login state, sending, per-session receive observers, recent contacts, message
 * history, the current chat target and message status. Asynchronous results come back through the
 * nested callback types, which split each outcome into success with data, failure with an integer
 * code, or a thrown exception.
 */
package com.tordezo.coolchat.message;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.io.Serializable;
import java.util.List;

public interface ClientInterface {

    void notificationConfig(Class<? extends Activity> activityClass, @DrawableRes int smallIconDefault);

    void init(Context context);

    void login(String account, String token, LoginCallback callback);

    void logout();

    void observeLogStatusChanged(LogStatusObserver observer);

    StatusCode getLogStatus();

    void setLoginInfo(String account, String token);

    void sendMessage(IMMessage message);

    void resendMessage(IMMessage message);

    void observeReceiveMessage(String receiverId, SessionTypeEnum type, ReceiveMessageObserver observer);

    void stopObserveReceiveMessage(String receiverId, SessionTypeEnum type);

    void queryRecentContacts(QueryRecentCallback callback);

    void observeRecentContactsChanged(RecentChangedObserver observer);

    void queryMessageRecord(IMMessage from, int limit, MessageRecordCallback callback);

    /**
     * Sets the chat target to one session; setChatWithAll and setChatWithNull set the two special
     * targets instead.
     */
    void setChatWith(String receiverId, SessionTypeEnum sessionType);

    void setChatWithAll();

    void setChatWithNull();

    /** register false stops the observer given earlier. */
    void observeMsgStatus(MessageObserver messageObserver, boolean register);

    /**
     * onSuccess gets the account and token as confirmed by the login, onFailed a numeric code, and
     * onException the thrown error.
     */
    interface LoginCallback {
        void onSuccess(String account, String token);

        void onFailed(int code);

        void onException(Throwable exception);
    }

    interface LogStatusObserver {
        void onChanged(StatusCode status);
    }

    /**
     * In ClientProxy this is called once for each received message of the session it was
     * registered for.
     */
    interface ReceiveMessageObserver {
         void onReceive(IMMessage message);
    }

    interface QueryRecentCallback {
         void onSuccess(List<RecentContact> contacts);

         void onFailed(int code);

         void onException(Throwable exception);
    }

    interface RecentChangedObserver {
         void onChanged(List<RecentContact> contacts);
    }

    interface MessageRecordCallback {
         void onSuccess(List<IMMessage> it);

         void onFailed(int code);

         void onException(Throwable exception);
    }

    interface MessageObserver extends Serializable {
         void onEvent(IMMessage it);
    }

}
