/*
 * Adapts the caller's list of bad-record items to ListView rows inflated from bad_rv_item. Each
 * row shows its checkout date; when the item has a detail string, the row also shows the deduction
 * and three counts taken from that comma-separated string. getItem and getItemId return null and
 * 0, so rows are read only by position from data.
 */
package com.tordezo.coolchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.MyBadRecordsAdapterItem;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.ArrayList;

public class BadrecordsAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * The caller's list itself is stored, so rows added to it appear after
         * notifyDataSetChanged.
         */
        private ArrayList<MyBadRecordsAdapterItem> data;

        public BadrecordsAdapter(Context mContext, ArrayList<MyBadRecordsAdapterItem> list) {
            this.mContext = mContext;
            this.data = list;
            mInflater = LayoutInflater.from(mContext);
        }

    @Override
    public int getCount() {
        // Counts data rows only; a ListView footer is not included.
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused; a new one is inflated only when none is offered.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.bad_rv_item,null);
        }

        ViewHolder holder = null;
        if(holder==null){
            holder = new ViewHolder();
            holder.bad_detail1 = (TextView)convertView.findViewById(R.id.bad_detail1);
            holder.bad_detail2 = (TextView)convertView.findViewById(R.id.bad_detail2);
            holder.bad_detail3 = (TextView)convertView.findViewById(R.id.bad_detail3);
            holder.bad_payment = (TextView)convertView.findViewById(R.id.bad_payment);
            holder.bad_checkout_date = (TextView)convertView.findViewById(R.id.bad_checkout_date);
            holder.lvbadrecords = (RelativeLayout)convertView.findViewById(R.id.lvbadrecords);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        //设置背景圆角
        holder.lvbadrecords.setBackgroundResource(R.drawable.edit_badrecord);
        // checkout_date is formatted by TimeDateUtil.toDateString and appended to the
        // salary_checkout_day label.
        holder.bad_checkout_date.setText(mContext.getString(R.string.salary_checkout_day) + TimeDateUtil.toDateString(data.get(position).checkout_date));
        // A missed call carries only its time; a bad record also has its deduction and details.
        if (data.get(position).detail == null) {
            return convertView;
        }
        // The salary_rmb label is followed by cut_payment as is.
        holder.bad_payment.setText(mContext.getString(R.string.salary_rmb) + data.get(position).cut_payment);
        // detail needs at least three comma-separated parts; for "2,0,1", "2" goes before the
        // no-answer text, "0" before the first complaint text and "1" before the second.
        String[] detail = convertStrToArray(data.get(position).detail);
        holder.bad_detail1.setText(detail[0] + mContext.getString(R.string.poor_records_str_no_answer));
        holder.bad_detail2.setText(detail[1] + mContext.getString(R.string.poor_records_str_compain_not_paid));
        holder.bad_detail3.setText(detail[2] + mContext.getString(R.string.poor_records_str_compain_had_paid));
        return convertView;
    }

        /**
         * References to one row's views, found by id in getView and kept as the row's tag.
         */
        public static class ViewHolder {
            public TextView bad_checkout_date;
            public TextView bad_payment;
            public TextView bad_detail1;
            public TextView bad_detail2;
            public TextView bad_detail3;
            public RelativeLayout lvbadrecords;
        }

        /**
         * String.split drops trailing empty parts, so "3,1," gives two items, not three.
         */
        public static String[] convertStrToArray(String str){
            String[] strArray = null;
            strArray = str.split(",");
            return strArray;
        }
    }
