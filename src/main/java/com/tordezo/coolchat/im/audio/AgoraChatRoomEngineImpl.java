/*
 * Runs one process-wide voice room on the Agora RtcEngine, which init creates lazily from the app
 * id string resource. joinRoom and leaveRoom drive the engine. The engine's callbacks come back
 * through eventHandler, which forwards each one to the listener set last, if any. inRoom marks
 * that joinChannel was accepted and stays set until leaveRoom. joined marks that the engine
 * reported success. Together they tell a failed join apart from an error in a live room. A user
 * going offline is also posted on EventBus.
 */
package com.tordezo.coolchat.im.audio;

import android.app.Application;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.im.entity.OppositeOfflineInAgoraRoom;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * The voice room on the Agora RTC engine; the room id is the channel name.
 */
public class AgoraChatRoomEngineImpl implements IChatRoomEngine {

    /**
     * getInstance is synchronized, so two first calls at once cannot each create a wrapper.
     */
    private static AgoraChatRoomEngineImpl instance;

    private final Application application;
    private RtcEngine rtcEngine;
    /**
     * These are volatile because engine callbacks write and read them on a thread other than the
     * one calling joinRoom and leaveRoom.
     */
    private volatile OnChatEventListener listener;
    private volatile boolean inRoom;
    private volatile boolean joined;

    public static synchronized IChatRoomEngine getInstance(Application application) {
        if (instance == null) {
            instance = new AgoraChatRoomEngineImpl(application);
        }
        return instance;
    }

    private AgoraChatRoomEngineImpl(Application application) {
        this.application = application;
    }

    private final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            joined = true;
            // The listener is copied to a local, so a concurrent setOnChatEventListener(null)
            // between the check and the call cannot cause a NullPointerException.
            OnChatEventListener l = listener;
            if (l != null) {
                l.onJoinSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            OnChatEventListener l = listener;
            if (l != null) {
                l.onRejoinSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            OnChatEventListener l = listener;
            if (l != null) {
                l.onLeaveChannel();
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            OnChatEventListener l = listener;
            if (l != null) {
                l.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            OnChatEventListener l = listener;
            if (l != null) {
                l.onUserOffline(uid);
            }
            // Posted even when no listener is set, so EventBus subscribers still learn that the
            // other side left.
            EventBus.getDefault().post(new OppositeOfflineInAgoraRoom());
        }

        @Override
        public void onConnectionLost() {
            OnChatEventListener l = listener;
            if (l != null) {
                l.onConnectionLost();
            }
        }

        @Override
        public void onError(int err) {
            // Each error reaches onError. onJoinRoomError fires as well only while a join is
            // pending.
            LogUtil.e(TagUtil.CALL, "rtc engine error " + err);
            OnChatEventListener l = listener;
            if (l != null) {
                l.onError(err);
                // An error before the join succeeded means the join failed.
                if (inRoom && !joined) {
                    l.onJoinRoomError(err);
                }
            }
        }
    };

    @Override
    public synchronized void init() {
        if (rtcEngine == null) {
            // Only the first call creates the engine. The method is synchronized, so joinRoom and
            // setSpeaker racing here cannot create two engines.
            rtcEngine = RtcEngine.create(application, application.getString(R.string.agora_app_id), eventHandler);
        }
    }

    @Override
    public void setOnChatEventListener(OnChatEventListener listener) {
        this.listener = listener;
    }

    @Override
    public int joinRoom(String roomId, int uid) {
        init();
        // joined is reset before joining, so an error from this attempt counts as a failed join
        // and not as an error in a live room.
        joined = false;
        int result = rtcEngine.joinChannel(null, roomId, null, uid);
        // inRoom is set only when joinChannel returns 0. For example, a result of -2 leaves it
        // false, so later errors don't report onJoinRoomError and leaveRoom skips leaveChannel.
        inRoom = result == 0;
        return result;
    }

    @Override
    public void leaveRoom(LeaveRoomCallBack callBack) {
        // The callback gets 0 when no room was joined.
        int result = 0;
        if (inRoom) {
            // Flags are cleared before leaveChannel, so repeated leaveRoom calls leave the channel
            // at most once per join.
            inRoom = false;
            joined = false;
            result = rtcEngine.leaveChannel();
        }
        if (callBack != null) {
            callBack.onCallLeaveRoom(result);
        }
    }

    @Override
    public void setSpeaker(boolean on) {
        // The engine is created first, so the speaker can be switched before any join.
        init();
        rtcEngine.setEnableSpeakerphone(on);
    }
}
