/*
 * Review status on the system-notify service with command 5; Gson fills apply_status and the
 * examine_* strings into the public fields.
 */
package com.tordezo.coolchat.im.network.proto;

import com.google.gson.annotations.SerializedName;

/**
 *  接收客户端审核状态.
 */
public class ExamineGetPacket extends IMBasePacket{

    @SerializedName("apply_status")
    public int applyStatus;
    @SerializedName("examine_introduce")
    public String examineIntroduce;
    @SerializedName("examine_introduce_audio")
    public String examineIntroduceAudio;
    @SerializedName("examine_audio_time_length")
    public String examineAudioLength;
    @SerializedName("examine_avatar")
    public String examineAvatar;
    @SerializedName("examine_skype")
    public String examineSkype;

    /**
     * Gson calls this no-argument constructor when decoding, so a fresh header is built and then
     * replaced by decode's setHeader.
     */
    public ExamineGetPacket() {
        super(ProtoConstants.SID_SYS_NOTIFY, (byte) 5);
    }

    @Override
    public String toString() {
        return "ExamineGetPacket{" +
                "applyStatus=" + applyStatus +
                '}';
    }
}
