/*
 * Picks where an image message is loaded from. It returns the local file path when that file
 * exists on disk and otherwise the attachment's remote URL. It returns null for a null message or
 * for any attachment that is not an image.
 */
package com.tordezo.coolchat.message;

import android.text.TextUtils;

import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public class MessageHelper {

    public static String getFileUrl(IMMessage message) {
        if (message == null) return null;

        MsgAttachment imageMessage = message.getAttachment();

        if (imageMessage instanceof ImageAttachment) {
            ImageAttachment attachment = (ImageAttachment) imageMessage;
            String path = attachment.getPath();
            if (checkFile(path)) return path;
            return attachment.getUrl();
        }
        return null;
    }

    private static boolean checkFile(String path) {
        // A null or empty path counts as missing, so getFileUrl falls back to the URL.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.isFile() && file.exists();
        }
        return false;
    }
}
