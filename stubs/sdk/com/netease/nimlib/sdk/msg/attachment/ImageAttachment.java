/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves; see
 * NimCore for what it does.
 */
package com.netease.nimlib.sdk.msg.attachment;

public class ImageAttachment implements MsgAttachment {
    private final String path;
    private final String url;

    public ImageAttachment(String path, String url) {
        this.path = path;
        this.url = url;
    }

    /** The local file. */
    public String getPath() {
        return path;
    }

    /** Where the other side loads the image from. */
    public String getUrl() {
        return url;
    }
}
