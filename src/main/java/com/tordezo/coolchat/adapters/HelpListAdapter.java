/*
 * Feeds a ListView with help topics and separators. getItemViewType checks each item against the
 * shared divider marker, and that type then decides isEnabled and the branch taken in getView.
 * Separators are bare 8dp coloured views. Topic rows show the topic name with a trailing arrow and
 * start WebViewActivity with the topic's URL and name.
 */
package com.tordezo.coolchat.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.HelpListActivity;
import com.tordezo.coolchat.activity.WebViewActivity;

import java.util.List;

/**
 * Help topics over the caller's own list, which it reads as it changes. A row opens its page;
 * HelpItem.DIVIDER_ITEM is drawn as a separator.
 */
public class HelpListAdapter extends BaseAdapter {

    /**
     * ListView uses these ids to index its recycling pools, so they must stay in
     * 0..getViewTypeCount()-1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_DIVIDER = 1;

    private final Context mContext;
    private final List<HelpListActivity.HelpItem> items;

    public HelpListAdapter(Context context, List<HelpListActivity.HelpItem> items) {
        this.mContext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HelpListActivity.HelpItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView recycles convertViews only among rows of the same type, so a separator view is
        // never handed back to be bound as a topic row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This is an identity check: only the shared DIVIDER_ITEM instance counts as a separator,
        // and an equal copy would not.
        return getItem(position) == HelpListActivity.HelpItem.DIVIDER_ITEM ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows are disabled, so the ListView neither selects them nor sends them item
        // clicks.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_DIVIDER) {
            if (convertView == null) {
                convertView = new View(mContext);
                // 8dp is converted to pixels for the screen density and truncated by the cast. For
                // example, at density 1.5 the height is 12 px, and at density 2 it is 16 px.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
                // The view is a direct ListView child, so it needs AbsListView.LayoutParams to fix
                // its width and height.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                convertView.setBackgroundResource(R.color.colorDivider);
            }
            return convertView;
        }
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_messsage, null);
        }
        final HelpListActivity.HelpItem item = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.message);
        name.setText(item.getName());
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_item_next, 0);
        // The listener is replaced on every bind because a recycled view would otherwise still
        // open the row it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.launch(v.getContext(), new WebViewActivity.WebLaunchConfig(item.getUrl(), item.getName()));
            }
        });
        return convertView;
    }
}
