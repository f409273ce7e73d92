/*
 * Turns each SalaryrvAdapterItem in the caller's list into a row showing its date, status and
 * money.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.ArrayList;

/**
 * One row per salary record. It keeps the caller's list, so rows added to it show after
 * notifyDataSetChanged.
 */
public class SalaryLvAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Must not be null: getCount calls size on it as soon as the list asks.
     */
    private final ArrayList<SalaryrvAdapterItem> data;

    public SalaryLvAdapter(Context context, ArrayList<SalaryrvAdapterItem> list) {
        this.mContext = context;
        this.data = list;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SalaryrvAdapterItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every text view is set again below, so no values from
        // an earlier item remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_salary_record, parent, false);
        }
        // The date goes through TimeDateUtil.toDateString, and money is appended after the
        // salary_rmb string exactly as the item holds it, with no scaling.
        SalaryrvAdapterItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.salary_date)).setText(TimeDateUtil.toDateString(item.create_time));
        ((TextView) convertView.findViewById(R.id.salary_status)).setText(item.status);
        ((TextView) convertView.findViewById(R.id.salary_money)).setText(mContext.getString(R.string.salary_rmb) + item.money);
        return convertView;
    }
}
