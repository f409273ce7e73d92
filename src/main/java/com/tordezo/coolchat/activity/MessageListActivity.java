/*
 * Shows a list of messages of one type, where the type is an integer carried in the launching
 * Intent. launch stores the type as an extra, and onCreate reads it back, with 0 when it is
 * absent. onCreate then picks the toolbar title from the type and binds the ListView to a
 * MessageListAdapter built over messageList, with this activity handling row clicks.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.MessageListAdapter;
import com.tordezo.coolchat.http.entity.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String EXTRA_MESSAGE_TYPE = "extra_message_type";

    /**
     * Message type from the launch extra. Values 1 to 4 select a category title, and any other
     * value, including the default 0, falls to the default title.
     */
    private int getMessagetType;
    private ListView listview;
    private List<com.tordezo.coolchat.http.entity.Message> messageList = new ArrayList<>();
    private MessageListAdapter messageAdapter;
    private Toolbar mToolbar;

    /**
     * The type travels as the EXTRA_MESSAGE_TYPE extra, and onCreate reads it back with
     * getIntExtra under the same key.
     */
    static void launch(Context context, int msgType) {
        Intent i = new Intent(context, MessageListActivity.class);
        i.putExtra(EXTRA_MESSAGE_TYPE, msgType);
        context.startActivity(i);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            getMessagetType = i.getIntExtra(EXTRA_MESSAGE_TYPE, 0);
        }
        listview = $(R.id.list_view);
        mToolbar = $(R.id.toolbar);
        // Example: a type of 3 sets the activity title, while 0 or 5 set the teacher-manual module
        // name.
        switch (getMessagetType) {
            case 1:
                mToolbar.setTitle(R.string.message_type_student);
                break;
            case 2:
                mToolbar.setTitle(R.string.message_type_teacher);
                break;
            case 3:
                mToolbar.setTitle(R.string.message_type_activity);
                break;
            case 4:
                mToolbar.setTitle(R.string.message_type_system);
                break;
            default:
                mToolbar.setTitle(R.string.module_name_teacher_manual);
                break;
        }
        // Rows are read through the adapter, and onItemClick looks each one up again by its
        // position with getItem.
        messageAdapter = new MessageListAdapter(this, messageList);
        listview.setAdapter(messageAdapter);
        listview.setOnItemClickListener(this);
        listview.setSelector(R.color.translucent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        com.tordezo.coolchat.http.entity.Message msg = messageAdapter.getItem(position);
        if (msg != null && !TextUtils.isEmpty(msg.getUrl())){
        }
    }


}
