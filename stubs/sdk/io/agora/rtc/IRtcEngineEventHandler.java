/*
 * Stand-in for the Agora RTC SDK's event handler (io.agora.rtc.IRtcEngineEventHandler), which no
 * registry serves: the callbacks that RtcEngine (also a stand-in) reports.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class RtcStats {
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onConnectionLost() {
    }

    public void onError(int err) {
    }
}
