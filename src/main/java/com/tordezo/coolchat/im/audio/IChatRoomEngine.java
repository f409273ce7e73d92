package com.tordezo.coolchat.im.audio;

/**
 * The voice room of a call: join a room by id, leave it, switch the speaker, and hear what
 * happens in it.
 */
public interface IChatRoomEngine {

    /**
     * Safe to call more than once.
     */
    void init();

    /**
     * The last listener set wins; null stops the events.
     */
    void setOnChatEventListener(OnChatEventListener listener);

    /**
     * Returns 0 when the join has started, a negative code when it cannot; success arrives in
     * OnChatEventListener.onJoinSuccess.
     */
    int joinRoom(String roomId, int uid);

    /**
     * Calls back, when a callback is given, even when not in a room.
     */
    void leaveRoom(LeaveRoomCallBack callBack);

    void setSpeaker(boolean on);

    interface LeaveRoomCallBack {
        void onCallLeaveRoom(int callResult);
    }

    /**
     * Room events, which arrive off the main thread; every method does nothing unless overridden.
     */
    abstract class OnChatEventListener {

        protected void onLeaveChannel() {
        }

        public void onJoinSuccess(String channel, int uid, int elapsed) {
        }

        public void onRejoinSuccess(String channel, int uid, int elapsed) {
        }

        public void onUserJoined(int uid, int elapsed) {
        }

        public void onUserOffline(int uid) {
        }

        public void onConnectionLost() {
        }

        public void onError(int code) {
        }

        public void onJoinRoomError(int code) {
        }
    }
}
