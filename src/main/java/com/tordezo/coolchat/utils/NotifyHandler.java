/*
 * Handles a pushed notify packet from the socket layer by decoding it and showing a system
 * notification through NotificationUtil. The title and text are taken from the Chinese fields when
 * the configured locale is Locale.CHINA and from the English fields otherwise, and the packet's
 * URL is passed through in both cases.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;

import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.NotifyPacket;

import java.util.Locale;

public class NotifyHandler implements SocketConnectionController.CallHandler {
    private Context context;

    public NotifyHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onHandle(IMHeader header, DataBuffer dataBuffer) {
        NotifyPacket notifyPacket = IMBasePacket.decode(NotifyPacket.class, header, dataBuffer);
        Locale l = LanguageUtil.getConfigLocale();
        if(Locale.CHINA.equals(l)) {
            NotificationUtil.sendNotification(context, notifyPacket.titleCn, notifyPacket.contentCn, notifyPacket.url);
        } else {
            NotificationUtil.sendNotification(context, notifyPacket.titleEn, notifyPacket.contentEn, notifyPacket.url);
        }
    }
}
