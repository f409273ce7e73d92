/*
 * Handles a review notice from the socket layer. It decodes the packet, resets the current user's
 * teacher examine info to four empty strings, and then opens DialogActivity with the packet's
 * English title and content. FLAG_ACTIVITY_NEW_TASK is added because the activity is started from
 * a plain Context rather than an Activity.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.content.Intent;

import com.tordezo.coolchat.activity.DialogActivity;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.NotifyReviewPacket;

public class NotifyReviewHandler implements SocketConnectionController.CallHandler {

    private Context context;

    public NotifyReviewHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onHandle(IMHeader header, DataBuffer dataBuffer) {
        NotifyReviewPacket notifyReviewPacket = IMBasePacket.decode(NotifyReviewPacket.class, header, dataBuffer);
        CurrentUserManager.setTeacherExamineInfo("", "", "", "");

        Intent i = DialogActivity.intent(context, notifyReviewPacket.titleEn, notifyReviewPacket.contentEn);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
