/*
 * Stand-in for the Agora RTC engine (io.agora.rtc.RtcEngine), which no registry serves. It carries
 * no audio: it keeps which engines of this process are in which channel, reports joining on a
 * background thread, and tells the users of a channel when others join or leave it.
 */
package io.agora.rtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {

    /** Joining while already in a channel. */
    public static final int ERR_JOIN_CHANNEL_REJECTED = 17;
    /** Leaving while in no channel. */
    public static final int ERR_LEAVE_CHANNEL_REJECTED = 18;
    public static final int ERR_INVALID_ARGUMENT = 2;
    public static final int USER_OFFLINE_QUIT = 0;

    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static final List<RtcEngine> engines = new ArrayList<>();

    private final IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private long joinedAt;
    private boolean speakerphone;

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        RtcEngine engine = new RtcEngine(handler);
        engines.add(engine);
        return engine;
    }

    /**
     * Takes every engine of the process out of its channel and discards it.
     */
    public static synchronized void destroy() {
        for (RtcEngine engine : new ArrayList<>(engines)) {
            engine.leaveChannel();
        }
        engines.clear();
    }

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns 0 and reports success, and the users already there, on a background thread.
     */
    public int joinChannel(String token, final String channelName, String optionalInfo, final int optionalUid) {
        final List<RtcEngine> others;
        synchronized (RtcEngine.class) {
            if (channelName == null || channelName.isEmpty()) {
                return -ERR_INVALID_ARGUMENT;
            }
            if (channel != null) {
                return -ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = channelName;
            uid = optionalUid;
            joinedAt = System.currentTimeMillis();
            List<RtcEngine> members = channels.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(channelName, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onJoinChannelSuccess(channelName, optionalUid, 0);
                for (RtcEngine other : others) {
                    handler.onUserJoined(other.uid, 0);
                    other.handler.onUserJoined(optionalUid, 0);
                }
            }
        }, "RtcEngine-join").start();
        return 0;
    }

    /**
     * Reports the leave to this user and the departure to the others of the channel.
     */
    public int leaveChannel() {
        final List<RtcEngine> others;
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        final int leavingUid;
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return -ERR_LEAVE_CHANNEL_REJECTED;
            }
            List<RtcEngine> members = channels.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                channels.remove(channel);
            }
            others = new ArrayList<>(members);
            stats.totalDuration = (int) ((System.currentTimeMillis() - joinedAt) / 1000);
            leavingUid = uid;
            channel = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(stats);
                for (RtcEngine other : others) {
                    other.handler.onUserOffline(leavingUid, USER_OFFLINE_QUIT);
                }
            }
        }, "RtcEngine-leave").start();
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }
}
