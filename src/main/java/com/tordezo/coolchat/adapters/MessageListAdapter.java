/*
 * List adapter that shows each message as a single text row. A message with a URL gets a trailing
 * arrow and a click that opens the URL in WebViewActivity under the message-detail title. A
 * message without a URL gets neither. After each bind, a posted task sets the line spacing from
 * the laid-out line count.
 */
package com.tordezo.coolchat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.WebViewActivity;
import com.tordezo.coolchat.http.entity.Message;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextView content;
    }

    private List<Message> messageList;
    private Context mContext;

    public MessageListAdapter(Context context, List<Message> data) {
        this.messageList = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return messageList == null ? 0 : messageList.size();
    }

    @Override
    public Message getItem(int position) {
        // Returns null for a null list or an out-of-range position, and getItemId then reports 0.
        return messageList == null || position < 0 || position >= messageList.size() ? null : messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        Message msg = getItem(position);
        return msg == null ? 0 : msg.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_messsage, null);
            viewHolder = new ViewHolder();
            viewHolder.content = (TextView) convertView.findViewById(R.id.message);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Message msg = getItem(position);
        if (msg != null) {
            viewHolder.content.setText(msg.getMessage());
            // Both branches set the drawable and the click listener, because a recycled row still
            // carries the previous message's arrow and listener.
            if(TextUtils.isEmpty(msg.getUrl())){
                viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                convertView.setOnClickListener(null);
            }else{
                viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.setting_item_next,0);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // msg is captured for this bind, so the click opens the URL of the message
                        // shown when the listener was set. Rebinding the row replaces the
                        // listener.
                        WebViewActivity.launch(v.getContext(), new WebViewActivity.WebLaunchConfig(msg.getUrl(), mContext.getString(R.string.title_message_detail)));
                    }
                });
            }
            final ViewHolder holder = viewHolder;
            // Line spacing depends on the laid-out line count, so apply it after layout
            viewHolder.content.post(new Runnable() {
                @Override
                public void run() {
                    // A single line keeps the default spacing (multiplier 1), and two or more
                    // lines get 1.5 times spacing. Both cases are set because the row may be
                    // recycled from one that had the other spacing.
                    if (holder.content.getLineCount() <= 1) {
                        holder.content.setLineSpacing(0, 1f);
                    } else {
                        holder.content.setLineSpacing(0, 1.5f);
                    }
                }
            });
        }

        return convertView;
    }
}
