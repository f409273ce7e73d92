/*
 * Routes to a chat screen or the main screen from the notification content extra, then finishes,
 * never showing a screen of its own. It reads the list of IMMessage objects from the Intent and
 * uses AppManager to check whether a chat screen is already in front. If none is, it opens
 * ContactActivity for the first message's session, or MainActivity when no message came.
 */
package com.tordezo.coolchat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tordezo.coolchat.AppManager;
import com.tordezo.coolchat.utils.IDUtil;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;

public class MessageSkipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<IMMessage> imMessageList = null;
        Intent intent = getIntent();
        if (intent != null) {
            imMessageList = (ArrayList<IMMessage>) intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");
        }
        // If the foreground activity is already one of the three chat screens, the user stays
        // there, and this activity finishes without starting anything.
        Activity activity = AppManager.getInstance().currentActivity();
        if (activity != null) {
            Class activityCls = activity.getClass();
            if (activityCls == ContactActivity.class
                    || activityCls == ChatWithStudentActivity.class
                    || activityCls == ChatWithTeacherActivity.class) {
                finish();
                return;
            }
        }
        if (imMessageList != null && imMessageList.size() >= 1) {
            IMMessage imMessage = imMessageList.get(0);
            // Only the first message is used. An empty P2P message for its session id, stamped
            // with the current time, stands for the conversation, and IDUtil.imIdToId turns the
            // session id into the id passed to ContactActivity.
            IMMessage message = MessageBuilder.createEmptyMessage(imMessage.getSessionId(), SessionTypeEnum.P2P, System.currentTimeMillis());
            Intent i = ContactActivity.intent(this, message, IDUtil.imIdToId(message.getSessionId()));
            startActivity(i);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // finish runs on both routes, so this activity does not stay in the back stack.
        finish();
    }
}
