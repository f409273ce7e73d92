/*
 * Carries a teacher between the server's JSON and the app. Gson maps user_id, name, nim_id, skype
 * and audio_time_length through @SerializedName, and matches the other fields by name. The class
 * is Serializable, so a whole instance can go through Java serialization. The two File fields are
 * transient, so neither Gson nor Java serialization writes them.
 */
package com.tordezo.coolchat.http.entity;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;

/**
 * A teacher as a call needs it, and the form of an application or a teacher profile update. The
 * files are local only.
 */
public class TeacherInfo implements Serializable {

    @SerializedName("user_id")
    private int userId;
    @SerializedName("name")
    private String realName;
    private String avatar;
    private String nationality;
    @SerializedName("nim_id")
    private String imId;
    private String gender;
    private String introduce;
    @SerializedName("skype")
    private String skypeId;
    /**
     * A number here, while UserInfo reads the same JSON field as a String.
     */
    @SerializedName("audio_time_length")
    private long audioTimeLength;
    /**
     * Being transient, both files come back null after any deserialization, so they must be set
     * again locally.
     */
    private transient File avatarFile;
    private transient File audioIntroduce;

    /**
     * Fills only five fields. gender, introduce and skypeId stay null and audioTimeLength stays 0
     * until their setters are called.
     */
    public TeacherInfo(int userId, String realName, String avatar, String nationality, String imId) {
        this.userId = userId;
        this.realName = realName;
        this.avatar = avatar;
        this.nationality = nationality;
        this.imId = imId;
    }

    public int getUserId() {
        return userId;
    }

    public String getRealName() {
        return realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNationality() {
        return nationality;
    }

    public String getImId() {
        return imId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getSkypeId() {
        return skypeId;
    }

    public void setSkypeId(String skypeId) {
        this.skypeId = skypeId;
    }

    public long getAudioTimeLength() {
        return audioTimeLength;
    }

    public void setAudioTimeLength(long audioTimeLength) {
        this.audioTimeLength = audioTimeLength;
    }

    public File getAvatarFile() {
        return avatarFile;
    }

    public void setAvatarFile(File avatarFile) {
        this.avatarFile = avatarFile;
    }

    public File getAudioIntroduce() {
        return audioIntroduce;
    }

    public void setAudioIntroduce(File audioIntroduce) {
        this.audioIntroduce = audioIntroduce;
    }
}
