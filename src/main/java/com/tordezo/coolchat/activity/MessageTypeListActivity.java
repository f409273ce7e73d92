/*
 * Lists message categories and opens MessageListActivity for the category that is tapped. onCreate
 * runs findViews, setListeners and setData in that order, because the listener and the adapter
 * both need the ListView to be found first. The adapter is built over messageList, and a click
 * looks up the tapped item and passes its type on as the launch extra.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.MessageTypeAdapter;
import com.tordezo.coolchat.http.entity.Message;
import com.tordezo.coolchat.utils.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息类型列表页
 */
public class MessageTypeListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Key under which a message creation time is kept in the global ConfigUtil store; it is
     * public, so other classes can read the same entry.
     */
    public  static final String MESSAGE_LIST_LEAST_CREATE_TIME = "Message_List_Least_Create_Time";

    private ListView listView;
    private List<Message> messageList = new ArrayList<>();
    private MessageTypeAdapter messageTypeAdapter;

    static void launch(Context context) {
        Intent i = new Intent(context, MessageTypeListActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must come first: setListeners and setData both dereference listView, so a
        // different order would fail on a null view.
        findViews();
        setListeners();
        setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveMessageLeastCreateTime(List<com.tordezo.coolchat.http.entity.Message> messageList) {
        if (messageList != null) {
            long time = 0;
            for (com.tordezo.coolchat.http.entity.Message msg : messageList) {
                time = Math.max(time, msg.getCreateTime());
            }
            ConfigUtil.globalInstance(this).putLong(MESSAGE_LIST_LEAST_CREATE_TIME, time);
        }
    }

    private void setData(){
        messageTypeAdapter = new MessageTypeAdapter(this, messageList);
        listView.setAdapter(messageTypeAdapter);
    }

    private void findViews() {
        listView = $(R.id.list_view);
    }

    private void setListeners() {
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message_type_list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem(position) returns the tapped category, and its type becomes the extra that
        // MessageListActivity maps to a title. For example, type 2 shows the teacher title, and a
        // null item opens nothing.
        com.tordezo.coolchat.http.entity.Message msg = messageTypeAdapter.getItem(position);
        if (msg != null) {
            MessageListActivity.launch(this, msg.getType());
        }

    }
}
