/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk), which no registry serves; see
 * NimCore for what it does.
 */
package com.netease.nimlib.sdk.msg;

import android.net.Uri;

import com.netease.nimlib.sdk.NimCore;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.util.Map;

public class MessageBuilder {

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return NimCore.get().newMessage(sessionId, sessionType, MsgTypeEnum.text, text, null, System.currentTimeMillis());
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file) {
        ImageAttachment attachment = new ImageAttachment(file.getAbsolutePath(), Uri.fromFile(file).toString());
        return NimCore.get().newMessage(sessionId, sessionType, MsgTypeEnum.image, "[Image]", attachment, System.currentTimeMillis());
    }

    /**
     * A message that carries only its session and time, e.g. as a history anchor.
     */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        return NimCore.get().newMessage(sessionId, sessionType, MsgTypeEnum.text, null, null, time);
    }

    public static IMMessage createTipMessage(String sessionId, SessionTypeEnum sessionType, Map<String, Object> content) {
        return NimCore.get().newMessage(sessionId, sessionType, MsgTypeEnum.tip, null, null, System.currentTimeMillis());
    }
}
