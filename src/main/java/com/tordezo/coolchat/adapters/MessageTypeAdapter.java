package com.tordezo.coolchat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tordezo.coolchat.http.entity.Message;

import java.util.List;

/**
 * One row per message type, drawn like a message row. A row takes no clicks of its own, so the
 * list's item click opens the type's messages.
 */
public class MessageTypeAdapter extends MessageListAdapter {

    public MessageTypeAdapter(Context context, List<Message> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setOnClickListener(null);
        view.setClickable(false);
        return view;
    }
}
