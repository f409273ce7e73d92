/*
 * Binds MyChatRecordsListAdapterItem rows, read straight from the list given to the constructor,
 * to chatstu_rv_item views. Each row shows the avatar, name, start date, call length and an order
 * status whose wording and colour depend on forrole. Tapping the avatar opens
 * ProfileForTeacherActivity for the row's tid. The caller keeps filling the same list and must
 * call notifyDataSetChanged after each change.
 */
package com.tordezo.coolchat.fragment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.ProfileForTeacherActivity;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.ArrayList;

public class ChatrecordAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<MyChatRecordsListAdapterItem> data;

    public ChatrecordAdapter(Context context, ArrayList<MyChatRecordsListAdapterItem> item) {
        data = item;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated once per recycled row, and their lookups are kept in a ViewHolder tag
        // so reused rows skip findViewById.
        if(convertView == null){
            holder=new ViewHolder();
            convertView=mInflater.inflate(R.layout.chatstu_rv_item,null);
            holder.imageView=(ImageView) convertView.findViewById(R.id.chat_image);
            holder.name=(TextView) convertView.findViewById(R.id.nickname);
            holder.status=(TextView) convertView.findViewById(R.id.status);
            holder.called_time = (TextView) convertView.findViewById(R.id.called_time);
            holder.create_time = (TextView) convertView.findViewById(R.id.create_time);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
       final MyChatRecordsListAdapterItem item = data.get(position);
        if (TextUtils.isEmpty(item.create_time + "")) {
            holder.create_time.setText(R.string.no_date);
        } else {
            holder.create_time.setText(TimeDateUtil.toDateString(item.create_time));
        }
        // An empty called_time shows the no-date text. Otherwise NumberUtil.toInt reads it as
        // seconds and secondToMmss formats it.
        if (TextUtils.isEmpty(data.get(position).called_time)) {
            holder.called_time.setText(R.string.no_date);
        } else {
            int intCallTime = NumberUtil.toInt(data.get(position).called_time);
            holder.called_time.setText(TimeDateUtil.secondToMmss(intCallTime));
        }
        // A new listener is set on every bind, so a recycled view opens the profile of the row it
        // now shows.
        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intentForCheck = ProfileForTeacherActivity.intent(v.getContext(),
                        NumberUtil.toInt(item.tid),
                        item.name,
                        item.nationality,
                        item.gender,
                        item.avatar, 0);
                v.getContext().startActivity(intentForCheck);

            }
        });
        // Rows without an avatar get the default image, which also replaces any image left on a
        // recycled view.
        if(TextUtils.isEmpty(item.avatar)) {
            holder.imageView.setImageResource(R.mipmap.ic_default_avatar);
        } else {
            ImageLader.displayAvatar(mContext, item.avatar, holder.imageView);
        }
       // The normal colour is reset on every bind because some forrole 0 statuses change it, and a
       // recycled view would otherwise keep that colour.
       holder.status.setTextColor(mContext.getResources().getColor(R.color.colorOrderStatusNormal));
        // Statuses "0" to "4" map to fixed strings, an empty status shows the no-date text, and
        // any other text is shown as is. For forrole 1, status "1" also replaces the call length
        // with the no-date text. For forrole 0, statuses "2" and "3" switch to the major colour.
        if (item.forrole == 1) {
            if (TextUtils.isEmpty(item.status)) {
                holder.status.setText(R.string.no_date);
            } else if ("0".equals(item.status)) {
                holder.status.setText(R.string.order_status_0);
            } else if ("1".equals(item.status)) {
                holder.status.setText(R.string.order_status_1);
                holder.called_time.setText(R.string.no_date);
            } else if ("2".equals(item.status)) {
                holder.status.setText(R.string.order_status_2);
            } else if ("3".equals(item.status)) {
                holder.status.setText(R.string.order_status_3);
            } else if ("4".equals(item.status)) {
                holder.status.setText(R.string.order_status_4);
            }else {
                holder.status.setText(item.status);
            }
        } else if (item.forrole == 0) {
            if (TextUtils.isEmpty(item.status)) {
                holder.status.setText(R.string.no_date);
            } else if ("0".equals(item.status)) {
                holder.status.setText(R.string.order_status_0);
            } else if ("1".equals(item.status)) {
                holder.status.setText(R.string.order_status_1);
            } else if ("2".equals(item.status)) {
                holder.status.setText(R.string.order_status_2);
               holder.status.setTextColor(mContext.getResources().getColor(R.color.colorOrderStatusMajor));
            } else if ("3".equals(item.status)) {
                holder.status.setText(R.string.order_status_3);
               holder.status.setTextColor(mContext.getResources().getColor(R.color.colorOrderStatusMajor));
            } else if ("4".equals(item.status)) {
                holder.status.setText(R.string.order_status_4);
            } else {
                holder.status.setText(item.status);
            }
        }
        // Empty names show the no-date text.
        if (TextUtils.isEmpty(data.get(position).name)) {
            holder.name.setText(R.string.no_date);
        } else {
            holder.name.setText(item.name);
        }

        return convertView;
    }
    public static class ViewHolder {
        public ImageView imageView;
        public TextView name;
        public TextView status;
        public TextView called_time;
        public TextView create_time;

    }
}
