/*
 * Binds a list of recent conversations to list rows, showing the last message text, a formatted
 * time, an unread marker and the contact's name and avatar from a local user cache. When the cache
 * has no entry for the contact, the row shows a blank name and the default avatar and asks the
 * server for the profile. A successful reply is stored in the cache under the converted id, and
 * notifyDataSetChanged redraws the rows so the next getView finds the entry.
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
import com.tordezo.coolchat.cache.UserInfoCache;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.utils.IDUtil;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public class RecentContactAdapter extends BaseAdapter {

    private List<RecentContact> data;

    public RecentContactAdapter(Context context, List<RecentContact> data) {
        this.data = data;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public RecentContact getItem(int position) {
        // Returns null for a null list or an out-of-range position instead of throwing.
        if (data != null && position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Holds the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView time;
        public TextView content;
        public View flag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a fresh row is inflated and has its views looked up; a recycled convertView reuses
        // the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_msg_chat_item, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_username);
            holder.time = (TextView) convertView.findViewById(R.id.tv_date);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.flag = (View) convertView.findViewById(R.id.flag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecentContact info = data.get(position);

        holder.content.setText(info.getContent());
        holder.time.setText(TimeDateUtil.smartTime(info.getTime()));
        holder.flag.setVisibility(info.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);

        // The SDK contact id goes through IDUtil.imIdToId before lookup, the same conversion
        // requsetUserInfo uses when storing, so the cache keys match; this local also hides the
        // list field for the rest of the method.
        UserInfo data = UserInfoCache.get(mContext, IDUtil.imIdToId(info.getContactId()));
        if (data != null) {
            holder.name.setText(data.getName());
            ImageLader.displayAvatar(mContext, data.getAvatar(), holder.avatar);
        } else {
            holder.name.setText("");
            holder.avatar.setImageResource(R.mipmap.ic_default_avatar);
            // The converted id is parsed as an integer because the profile request takes a numeric
            // uid.
            requsetUserInfo(Integer.parseInt(IDUtil.imIdToId(info.getContactId())));
        }

        return convertView;
    }

    private void requsetUserInfo(int uid) {
        // Ids of zero or below send no request.
        if (uid <= 0) {
            return;
        }
        ApiClient.getInstance().getUserInfo(uid, new Callback<UserInfo>() {
            @Override
            public void onSuccess(Result<UserInfo> response) {
                UserInfo info = response.getData();
                // Replies without a nim id are dropped, because the cache key is derived from it.
                if (info != null && !TextUtils.isEmpty(info.getNimId())) {
                    UserInfoCache.put(mContext, IDUtil.imIdToId(info.getNimId()), info);
                    // Redraws the visible rows, which now find the cached profile and show its
                    // name and avatar.
                    notifyDataSetChanged();
                }
            }
        });
    }
}
