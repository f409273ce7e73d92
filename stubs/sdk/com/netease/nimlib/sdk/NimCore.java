/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves. One store per
 * process holds every message. Sending stores a message, reports it sending then sent through the
 * status observers on the same object, and delivers it to the receive observers when the account
 * it is addressed to is logged in; otherwise that account gets it when it next logs in. History,
 * recent contacts with unread counts, login, logout and the online status come from the same
 * store. Callbacks arrive on the main thread.
 */
package com.netease.nimlib.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The NetEase SDK exchanges messages through NetEase servers, but this stub keeps every account's
 * messages in one in-process store. So messages only pass between accounts that log in within the
 * same process.
 */
public class NimCore implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve {

    private static final NimCore instance = new NimCore();

    public static NimCore get() {
        return instance;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Records, unread counts and undelivered messages live only in memory and are gone when the
     * process ends, whereas the real SDK keeps history in a local database and on its server.
     */
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Map<String, Integer>> unread = new HashMap<>();
    private final List<Observer<List<RecentContact>>> recentObservers = new ArrayList<>();
    private final List<Observer<IMMessage>> statusObservers = new ArrayList<>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new ArrayList<>();
    private final List<Observer<StatusCode>> onlineObservers = new ArrayList<>();
    private Context context;
    private SDKOptions options;
    private String account;
    private StatusCode status = StatusCode.UNLOGIN;
    private String chattingAccount = MSG_CHATTING_ACCOUNT_NONE;
    private int notificationId;

    /** A stored message: who sent it to whom. */
    private static class Record {
        String uuid, from, to, content;
        MsgTypeEnum type;
        MsgAttachment attachment;
        long time;
        int seq;
        boolean delivered;
    }

    public synchronized void init(Context context, LoginInfo info, SDKOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
        if (info != null) {
            login(info);
        }
    }

    public synchronized StatusCode getStatus() {
        return status;
    }

    public synchronized IMMessage newMessage(String sessionId, SessionTypeEnum type, MsgTypeEnum msgType,
                                             String content, MsgAttachment attachment, long time) {
        return new Message(UUID.randomUUID().toString(), sessionId, type, account, MsgDirectionEnum.Out,
                MsgStatusEnum.sending, msgType, time, content, attachment);
    }

    // ---- AuthService

    @Override
    public InvocationFuture<LoginInfo> login(final LoginInfo info) {
        // The token is never checked here, so any account logs in at once; the real SDK verifies
        // the login with its server and can fail.
        final List<IMMessage> arrived;
        synchronized (this) {
            account = info.getAccount();
            status = StatusCode.LOGINED;
            arrived = takeUndelivered();
        }
        // Observers only ever see LOGINED here, with none of the connecting or logging-in states
        // the real SDK reports first.
        postStatus(StatusCode.LOGINED);
        deliver(arrived);
        return result(info);
    }

    @Override
    public void logout() {
        synchronized (this) {
            account = null;
            status = StatusCode.UNLOGIN;
        }
        postStatus(StatusCode.UNLOGIN);
    }

    @Override
    public synchronized void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        if (register) {
            onlineObservers.add(observer);
        } else {
            onlineObservers.remove(observer);
        }
    }

    // ---- MsgService

    @Override
    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        synchronized (this) {
            if (account != null) {
                return result(recentContacts());
            }
        }
        return failure(new IllegalStateException("not logged in"));
    }

    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        synchronized (this) {
            if (account == null) {
                return failure(new IllegalStateException("not logged in"));
            }
            // Messages are ordered by time, then by when they were stored; an anchor that is not a
            // stored message comes after every message of its time.
            Record at = find(anchor.getUuid());
            int anchorSeq = at == null ? Integer.MAX_VALUE : at.seq;
            List<Record> matched = new ArrayList<>();
            for (Record r : records) {
                boolean inSession = (account.equals(r.from) && anchor.getSessionId().equals(r.to))
                        || (account.equals(r.to) && anchor.getSessionId().equals(r.from));
                int order = r.time != anchor.getTime() ? Long.compare(r.time, anchor.getTime()) : Integer.compare(r.seq, anchorSeq);
                boolean wanted = direction == QueryDirectionEnum.QUERY_OLD ? order < 0 : order > 0;
                if (inSession && wanted) {
                    matched.add(r);
                }
            }
            Collections.sort(matched, new Comparator<Record>() {
                @Override
                public int compare(Record a, Record b) {
                    return a.time != b.time ? Long.compare(a.time, b.time) : Integer.compare(a.seq, b.seq);
                }
            });
            List<IMMessage> found = new ArrayList<>();
            for (Record r : matched) {
                found.add(viewOf(r, account));
            }
            if (found.size() > limit) {
                found = direction == QueryDirectionEnum.QUERY_OLD
                        ? new ArrayList<>(found.subList(found.size() - limit, found.size()))
                        : new ArrayList<>(found.subList(0, limit));
            }
            if (!asc) {
                Collections.reverse(found);
            }
            return result(found);
        }
    }

    @Override
    public void setChattingAccount(String chatting, SessionTypeEnum sessionType) {
        synchronized (this) {
            chattingAccount = chatting == null ? MSG_CHATTING_ACCOUNT_NONE : chatting;
            if (account == null || !unreadOf(account).containsKey(chattingAccount)) {
                return;
            }
            unreadOf(account).put(chattingAccount, 0);
        }
        postRecentContacts();
    }

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        final Message m = (Message) message;
        final List<IMMessage> arrived = new ArrayList<>();
        final boolean sent;
        synchronized (this) {
            m.status = MsgStatusEnum.sending;
            // Sending fails here only when no account is logged in or the session id is empty,
            // since nothing goes over a network; the resend flag is never read.
            sent = account != null && m.sessionId != null && !m.sessionId.isEmpty();
            if (sent) {
                m.from = account;
                Record r = find(m.uuid);
                if (r == null) {
                    r = new Record();
                    r.uuid = m.uuid;
                    r.from = account;
                    r.to = m.sessionId;
                    r.type = m.type;
                    r.content = m.content;
                    r.attachment = m.attachment;
                    r.time = m.time;
                    r.seq = records.size();
                    records.add(r);
                    if (!isReading(r.to, r.from)) {
                        Map<String, Integer> counts = unreadOf(r.to);
                        Integer count = counts.get(r.from);
                        counts.put(r.from, count == null ? 1 : count + 1);
                    }
                }
                if (r.to.equals(account)) {
                    arrived.addAll(takeUndelivered());
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                notifyStatus(m);
                synchronized (NimCore.this) {
                    m.status = sent ? MsgStatusEnum.success : MsgStatusEnum.fail;
                }
                notifyStatus(m);
            }
        });
        if (sent) {
            deliver(arrived);
            postRecentContacts();
        }
        return result(null);
    }

    // ---- MsgServiceObserve

    @Override
    public synchronized void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        if (observer == null) {
            recentObservers.clear();
        } else if (register) {
            recentObservers.add(observer);
        } else {
            recentObservers.remove(observer);
        }
    }

    @Override
    public synchronized void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        if (register) {
            statusObservers.add(observer);
        } else {
            statusObservers.remove(observer);
        }
    }

    @Override
    public synchronized void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        if (register) {
            receiveObservers.add(observer);
        } else {
            receiveObservers.remove(observer);
        }
    }

    // ---- inside the store

    private Record find(String uuid) {
        for (Record r : records) {
            if (r.uuid.equals(uuid)) {
                return r;
            }
        }
        return null;
    }

    private Map<String, Integer> unreadOf(String owner) {
        Map<String, Integer> counts = unread.get(owner);
        if (counts == null) {
            counts = new LinkedHashMap<>();
            unread.put(owner, counts);
        }
        return counts;
    }

    /** Whether owner, logged in now, has the conversation with peer open. */
    private boolean isReading(String owner, String peer) {
        return owner.equals(account) && (peer.equals(chattingAccount) || MSG_CHATTING_ACCOUNT_ALL.equals(chattingAccount));
    }

    private IMMessage viewOf(Record r, String viewer) {
        boolean out = viewer.equals(r.from);
        // Every stored message is handed back as a P2P conversation, because the session type
        // given to newMessage is not stored, so team sessions are not kept apart as in the real
        // SDK.
        return new Message(r.uuid, out ? r.to : r.from, SessionTypeEnum.P2P, r.from,
                out ? MsgDirectionEnum.Out : MsgDirectionEnum.In, MsgStatusEnum.success, r.type, r.time, r.content, r.attachment);
    }

    /** The messages for the logged-in account that it has not received yet. */
    private List<IMMessage> takeUndelivered() {
        List<IMMessage> arrived = new ArrayList<>();
        for (Record r : records) {
            if (!r.delivered && r.to.equals(account)) {
                r.delivered = true;
                arrived.add(viewOf(r, account));
            }
        }
        return arrived;
    }

    private List<RecentContact> recentContacts() {
        Map<String, Record> last = new LinkedHashMap<>();
        for (Record r : records) {
            String peer = account.equals(r.from) ? r.to : account.equals(r.to) ? r.from : null;
            if (peer != null && (last.get(peer) == null || last.get(peer).time <= r.time)) {
                last.put(peer, r);
            }
        }
        List<RecentContact> contacts = new ArrayList<>();
        for (Map.Entry<String, Record> e : last.entrySet()) {
            Integer count = unreadOf(account).get(e.getKey());
            contacts.add(new Contact(e.getKey(), e.getValue().content, e.getValue().time, count == null ? 0 : count));
        }
        Collections.sort(contacts, new Comparator<RecentContact>() {
            @Override
            public int compare(RecentContact a, RecentContact b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        return contacts;
    }

    private void notifyStatus(IMMessage m) {
        List<Observer<IMMessage>> observers;
        synchronized (this) {
            observers = new ArrayList<>(statusObservers);
        }
        for (Observer<IMMessage> o : observers) {
            o.onEvent(m);
        }
    }

    private void postStatus(final StatusCode code) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<Observer<StatusCode>> observers;
                synchronized (NimCore.this) {
                    observers = new ArrayList<>(onlineObservers);
                }
                for (Observer<StatusCode> o : observers) {
                    o.onEvent(code);
                }
            }
        });
    }

    private void postRecentContacts() {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<Observer<List<RecentContact>>> observers;
                List<RecentContact> contacts;
                synchronized (NimCore.this) {
                    if (account == null) {
                        return;
                    }
                    observers = new ArrayList<>(recentObservers);
                    contacts = recentContacts();
                }
                for (Observer<List<RecentContact>> o : observers) {
                    o.onEvent(contacts);
                }
            }
        });
    }

    /**
     * Hands arrived messages to the receive observers, and notifies those whose conversation is
     * not open.
     */
    private void deliver(final List<IMMessage> arrived) {
        if (arrived.isEmpty()) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                List<Observer<List<IMMessage>>> observers;
                synchronized (NimCore.this) {
                    observers = new ArrayList<>(receiveObservers);
                }
                for (Observer<List<IMMessage>> o : observers) {
                    o.onEvent(arrived);
                }
                for (IMMessage m : arrived) {
                    boolean reading;
                    synchronized (NimCore.this) {
                        reading = account != null && isReading(account, m.getSessionId());
                    }
                    if (!reading) {
                        notifyArrival(m);
                    }
                }
            }
        });
    }

    private void notifyArrival(IMMessage m) {
        if (context == null || options == null || options.statusBarNotificationConfig == null) {
            return;
        }
        StatusBarNotificationConfig config = options.statusBarNotificationConfig;
        ArrayList<IMMessage> content = new ArrayList<>();
        content.add(m);
        Intent intent = new Intent(context, config.notificationEntrance);
        intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = options.userInfoProvider == null ? m.getSessionId()
                : options.userInfoProvider.getDisplayNameForMessageNotifier(m.getFromAccount(), m.getSessionId(), m.getSessionType());
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(config.notificationSmallIconId)
                .setContentTitle(title)
                .setContentText(m.getContent())
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(config.ring ? Notification.DEFAULT_SOUND : 0)
                .getNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId++, notification);
    }

    private static <T> InvocationFuture<T> result(final T value) {
        return new Future<T>() {
            @Override
            void call(RequestCallback<T> callback) {
                callback.onSuccess(value);
            }
        };
    }

    private static <T> InvocationFuture<T> failure(final Throwable error) {
        return new Future<T>() {
            @Override
            void call(RequestCallback<T> callback) {
                callback.onException(error);
            }
        };
    }

    private abstract static class Future<T> implements InvocationFuture<T> {
        abstract void call(RequestCallback<T> callback);

        @Override
        public void setCallback(final RequestCallback<T> callback) {
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        call(callback);
                    }
                });
            }
        }
    }

    private static class Message implements IMMessage {
        final String uuid;
        final String sessionId;
        final SessionTypeEnum sessionType;
        String from;
        final MsgDirectionEnum direct;
        MsgStatusEnum status;
        final MsgTypeEnum type;
        final long time;
        String content;
        final MsgAttachment attachment;

        Message(String uuid, String sessionId, SessionTypeEnum sessionType, String from, MsgDirectionEnum direct,
                MsgStatusEnum status, MsgTypeEnum type, long time, String content, MsgAttachment attachment) {
            this.uuid = uuid;
            this.sessionId = sessionId;
            this.sessionType = sessionType;
            this.from = from;
            this.direct = direct;
            this.status = status;
            this.type = type;
            this.time = time;
            this.content = content;
            this.attachment = attachment;
        }

        public String getUuid() { return uuid; }
        public String getSessionId() { return sessionId; }
        public SessionTypeEnum getSessionType() { return sessionType; }
        public String getFromAccount() { return from; }
        public MsgDirectionEnum getDirect() { return direct; }
        public MsgStatusEnum getStatus() { return status; }
        public MsgTypeEnum getMsgType() { return type; }
        public long getTime() { return time; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public MsgAttachment getAttachment() { return attachment; }
    }

    private static class Contact implements RecentContact {
        final String contactId;
        final String content;
        final long time;
        final int unreadCount;

        Contact(String contactId, String content, long time, int unreadCount) {
            this.contactId = contactId;
            this.content = content;
            this.time = time;
            this.unreadCount = unreadCount;
        }

        public String getContactId() { return contactId; }
        public SessionTypeEnum getSessionType() { return SessionTypeEnum.P2P; }
        public String getContent() { return content; }
        public long getTime() { return time; }
        public int getUnreadCount() { return unreadCount; }
    }
}
