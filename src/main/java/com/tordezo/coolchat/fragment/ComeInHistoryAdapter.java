/*
 * Binds MyChatRecordsListAdapterItem rows from the caller's list to list_item_incoming_record
 * views. Each row shows only the avatar, name, date and call length, with no status and no click
 * handling. The caller changes the list in place and must call notifyDataSetChanged afterward.
 */
package com.tordezo.coolchat.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.ArrayList;

public class ComeInHistoryAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<MyChatRecordsListAdapterItem> data;

    public ComeInHistoryAdapter(Context context, ArrayList<MyChatRecordsListAdapterItem> item) {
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
        // Views are inflated once per recycled row, and their lookups are cached in a ViewHolder
        // tag.
        if(convertView == null){
            holder=new ViewHolder();
            convertView=mInflater.inflate(R.layout.list_item_incoming_record,null);
            holder.imageView_tx=(ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.name=(TextView) convertView.findViewById(R.id.tv_username);
            holder.called_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.create_time = (TextView) convertView.findViewById(R.id.tv_date);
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
        // An empty called_time shows the no-date text. Otherwise it is read as whole seconds and
        // formatted by secondToMmss.
        if (TextUtils.isEmpty(data.get(position).called_time)) {
            holder.called_time.setText(R.string.no_date);
        } else {
            int intCallTime = NumberUtil.toInt(data.get(position).called_time);
            holder.called_time.setText(TimeDateUtil.secondToMmss(intCallTime));
        }
        // The default image also replaces any avatar left on a recycled view.
        if(TextUtils.isEmpty(item.avatar)) {
            holder.imageView_tx.setImageResource(R.mipmap.ic_default_avatar);
        } else {
            ImageLader.displayAvatar(mContext, item.avatar, holder.imageView_tx);
        }
        // Empty names fall back to the no-date text.
        if (TextUtils.isEmpty(data.get(position).name)) {
            holder.name.setText(R.string.no_date);
        } else {
            holder.name.setText(item.name);
        }

        return convertView;
    }
    public static class ViewHolder {
        public ImageView imageView_tx;
        public TextView name;
        public TextView called_time;
        public TextView create_time;

    }
}
