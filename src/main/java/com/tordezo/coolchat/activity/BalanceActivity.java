/*
 * The balance text the caller passes is shown exactly as given, and the recharge button opens
 * RechargeActivity. The fund flow is fetched once in onCreate into a list that FlowAdapter reads.
 * The callback replaces that list's contents and notifies the adapter. Until rows arrive, or if
 * none ever do, the list view shows its empty view.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.BalanceItem;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.utils.MathExtend;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallet: the balance as the caller shows it, the fund flow, and the way to recharge.
 */
public class BalanceActivity extends BaseActivity {

    /**
     * The balance arrives as ready-made display text from intent(), so this screen neither formats
     * nor refreshes it.
     */
    private static final String EXTRA_BALANCE = "extra_balance";

    /**
     * Held by the activity rather than the adapter, so the request callback can refill it and
     * FlowAdapter can read from it.
     */
    private final List<BalanceItem> flow = new ArrayList<>();
    private FlowAdapter adapter;

    public static Intent intent(Context context, String balanceText) {
        Intent intent = new Intent(context, BalanceActivity.class);
        intent.putExtra(EXTRA_BALANCE, balanceText);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_balance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView balance = $(R.id.balance_value);
        balance.setText(getIntent().getStringExtra(EXTRA_BALANCE));
        $(R.id.recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RechargeActivity.intent(BalanceActivity.this));
            }
        });
        ListView listView = $(R.id.list_view);
        listView.setEmptyView($(R.id.empty_view));
        adapter = new FlowAdapter();
        listView.setAdapter(adapter);
        // A single request with arguments 1 and 20; nothing in this screen asks for more rows
        // later.
        ApiClient.getInstance().getBalanceFlow(1, 20, new Callback<DataList<BalanceItem>>() {
            @Override
            public void onSuccess(Result<DataList<BalanceItem>> result) {
                // A null result, null data or null list leaves the current rows in place instead
                // of clearing them.
                if (result != null && result.getData() != null && result.getData().getList() != null) {
                    flow.clear();
                    flow.addAll(result.getData().getList());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                showMessage(R.string.error_msg_network_error);
            }
        });
    }

    private class FlowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return flow.size();
        }

        @Override
        public BalanceItem getItem(int position) {
            return flow.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row view is inflated only when none is offered, and every field
            // is set again each time.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_fund_flow, parent, false);
            }
            // The amount is divided by 100.0 to two places. For example, an amount of 1250 shows
            // as "+" followed by that quotient, while zero or a negative amount gets no added
            // sign.
            BalanceItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.description)).setText(item.description);
            ((TextView) convertView.findViewById(R.id.date)).setText(TimeDateUtil.toDateTimeString(item.create_time));
            ((TextView) convertView.findViewById(R.id.amount)).setText(
                    (item.amount > 0 ? "+" : "") + MathExtend.divide(item.amount, 100.0, 2));
            return convertView;
        }
    }
}
