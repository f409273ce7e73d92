/*
 * Single app-wide entry point to the instant-messaging client: every call is forwarded unchanged
 * to one ClientProxy, a NimClientProxy created on first need. Callers use getInstance, then
 * notificationConfig and init before anything else, because only those two create the proxy; all
 * other methods read the field directly. Return values and callback results come straight from the
 * proxy.
 */
package com.tordezo.coolchat.message;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class Client implements ClientInterface {
    /**
     * Created when the class loads, so getInstance needs no locking and always returns this one
     * object.
     */
    private static Client ourInstance = new Client();

    public static Client getInstance() {
        return ourInstance;
    }

    private Client() {
    }

    private Context context;

    private ClientProxy proxy;

    /**
     * Synchronized, so two threads calling notificationConfig or init at the same time still end
     * up sharing a single proxy.
     */
    private synchronized ClientProxy getProxy() {
        if (proxy == null) proxy = new NimClientProxy();
        return proxy;
    }

    @Override
    public void notificationConfig(Class<? extends Activity> activityClass, @DrawableRes int smallIconDefault) {
        getProxy().notificationConfig(activityClass, smallIconDefault);
    }

    @Override
    public void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held for the life of the singleton.
        this.context = context.getApplicationContext();
        getProxy().init(this.context);
    }

    @Override
    public void login(String account, String token, LoginCallback callback) {
        // Uses the field without getProxy, so this and each method below need notificationConfig
        // or init to have run first; until then proxy is null.
        proxy.login(account, token, callback);
    }

    @Override
    public void logout() {
        proxy.logout();
    }

    @Override
    public void observeLogStatusChanged(LogStatusObserver observer) {
        proxy.observeLogStatusChanged(observer);
    }

    @Override
    public StatusCode getLogStatus() {
        return proxy.getLogStatus();
    }

    @Override
    public void setLoginInfo(String account, String token) {
        proxy.setLoginInfo(account, token);
    }

    @Override
    public void sendMessage(IMMessage message) {
        proxy.sendMessage(message);
    }

    @Override
    public void resendMessage(IMMessage message) {
        proxy.resendMessage(message);
    }

    @Override
    public void observeReceiveMessage(String receiverId, SessionTypeEnum type, ReceiveMessageObserver observer) {
        proxy.observeReceiveMessage(receiverId, type, observer);
    }

    @Override
    public void stopObserveReceiveMessage(String receiverId, SessionTypeEnum type) {
        proxy.stopObserveReceiveMessage(receiverId, type);
    }

    @Override
    public void queryRecentContacts(QueryRecentCallback callback) {
        proxy.queryRecentContacts(callback);
    }

    @Override
    public void observeRecentContactsChanged(RecentChangedObserver observer) {
        proxy.observeRecentContactsChanged(observer);
    }

    @Override
    public void queryMessageRecord(IMMessage from, int limit, MessageRecordCallback callback) {
        proxy.queryMessageRecord(from, limit, callback);
    }

    @Override
    public void setChatWith(String receiverId, SessionTypeEnum sessionType) {
        proxy.setChatWith(receiverId, sessionType);
    }

    @Override
    public void setChatWithAll() {
        proxy.setChatWithAll();
    }

    @Override
    public void setChatWithNull() {
        proxy.setChatWithNull();
    }

    @Override
    public void observeMsgStatus(MessageObserver messageObserver, boolean register) {
        proxy.observeMsgStatus(messageObserver, register);
    }
}
