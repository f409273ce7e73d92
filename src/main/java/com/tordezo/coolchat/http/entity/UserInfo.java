/*
 * Holds a user profile as Gson parses it from the server. Fields match JSON names, except nim_id,
 * introduce_audio and audio_time_length, which go through @SerializedName. Only id, avatar, name,
 * gender, nationality, introduce and followed have setters. Every other field is read-only once
 * parsed.
 */
package com.tordezo.coolchat.http.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the server describes it. gender is "0" male or "1" female, type is "1" for a teacher,
 * billing is the price per minute in cents.
 */
public class UserInfo {

    private int id;
    private String avatar;
    private String name;
    private String gender;
    private String nationality;
    private String location;
    private String introduce;
    @SerializedName("nim_id")
    private String nimId;
    private String type;
    /**
     * Unlike billing and status, this can be changed locally through setFollowed.
     */
    private boolean followed;
    /**
     * Worked example: a billing of 150 means 1.50 per minute, so a 3-minute call comes to 450
     * cents.
     */
    private int billing;
    private int called_time;
    private int status;
    @SerializedName("introduce_audio")
    private String introduceAudio;
    /**
     * Kept as a String here, unlike the long in TeacherInfo, so it must be parsed before any
     * arithmetic.
     */
    @SerializedName("audio_time_length")
    private String audioTimeLength;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getLocation() {
        return location;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getNimId() {
        return nimId;
    }

    public String getType() {
        return type;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public int getBilling() {
        return billing;
    }

    public int getCalled_time() {
        return called_time;
    }

    public int getStatus() {
        return status;
    }

    public String getIntroduceAudio() {
        return introduceAudio;
    }

    public String getAudioTimeLength() {
        return audioTimeLength;
    }
}
