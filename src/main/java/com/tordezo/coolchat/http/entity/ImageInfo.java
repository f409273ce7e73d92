package com.tordezo.coolchat.http.entity;

/**
 * Where an uploaded picture can be fetched.
 */
public class ImageInfo {

    private String url;

    public String getUrl() {
        return url;
    }
}
