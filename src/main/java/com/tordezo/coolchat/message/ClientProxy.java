/*
 * Base for messaging back ends that routes incoming messages to per-session observers.
 * observeReceiveMessage stores an observer under its receiver id and session type, then calls the
 * subclass hook observeReceive. The subclass later hands each arriving message to
 * onReceiveMessage, which looks up the observer by the same pair. A cache-directory helper for
 * subclasses is included.
 */
package com.tordezo.coolchat.message;

import android.content.Context;

import com.tordezo.coolchat.utils.LogUtil;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;

public abstract class ClientProxy implements ClientInterface {

    /**
     * Map key for a session. equals and hashCode compare both fields, and two null receiver ids
     * count as equal, so a new Info built from the same pair finds the stored observer.
     */
    private class Info {
        String receiverId;
        SessionTypeEnum type;

        public Info(String receiverId, SessionTypeEnum type) {
            this.receiverId = receiverId;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Info)) return false;

            Info info = (Info) o;

            if (receiverId != null ? !receiverId.equals(info.receiverId) : info.receiverId != null) return false;
            return type == info.type;

        }

        @Override
        public int hashCode() {
            int result = receiverId != null ? receiverId.hashCode() : 0;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            return result;
        }
    }

    /**
     * Prefers the external cache directory and falls back to the internal one when
     * getExternalCacheDir returns null, as it does when external storage is unavailable.
     */
    protected String getDiskCacheDir(Context context) {
        String cachePath;
        if (context.getExternalCacheDir() != null)
            cachePath = context.getExternalCacheDir().getPath();
        else
            cachePath = context.getCacheDir().getPath();

        return cachePath;
    }

    private HashMap<Info, ReceiveMessageObserver> map = new HashMap<>();

    @Override
    public final void observeReceiveMessage(String receiverId, SessionTypeEnum type, ReceiveMessageObserver observer) {
        // One observer per session: a second call with the same id and type replaces the first.
        map.put(new Info(receiverId, type), observer);
        observeReceive(receiverId, type);
    }

    @Override
    public void stopObserveReceiveMessage(String receiverId, SessionTypeEnum type) {
        map.remove(new Info(receiverId, type));
    }

    protected void onReceiveMessage(String receiverId, SessionTypeEnum type, IMMessage message) {
        ReceiveMessageObserver observer = map.get(new Info(receiverId, type));
        if (observer == null) {
            // A message for a session with no observer is only logged and goes no further.
            LogUtil.d("ClientProxy", "Receive message Has not been observe:" + receiverId + "|" + type.name());
        } else {
            observer.onReceive(message);
        }
    }

    public abstract void observeReceive(String receiverId, SessionTypeEnum type);
}
