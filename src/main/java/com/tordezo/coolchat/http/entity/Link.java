/*
 * Holds one link string taken from a response; it has no setter.
 */
package com.tordezo.coolchat.http.entity;

public class Link {

    private String link;

    public String getLink() {
        return link;
    }
}
