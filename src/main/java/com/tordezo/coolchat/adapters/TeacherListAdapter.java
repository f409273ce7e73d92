/*
 * Shows a list of teacher entries in a RecyclerView, each row with an avatar, name, time, short
 * nationality label and colored status dot. A tap on a row starts in its holder as an adapter
 * position. It passes to the adapter's internal position listener, which looks up the item and
 * hands it to the outer listener set by the caller. The adapter is built from either an Activity
 * or a Fragment, and that host supplies the context for nationality lookup and avatar loading.
 */
package com.tordezo.coolchat.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.InternationalUtil;
import com.tordezo.coolchat.widget.PointView;

import java.util.ArrayList;
import java.util.Collection;

public class TeacherListAdapter extends RecyclerView.Adapter<TeacherListAdapter.ViewHolder> {

    /**
     * Backing list; add, set and clear each change it and send the matching change notice so the
     * view redraws.
     */
    private ArrayList<TeacherListItem> arrayList = new ArrayList<>();

    public void add(TeacherListItem item) {
        arrayList.add(item);
        // The new item sits at the last index, so only that row is announced as inserted.
        notifyItemInserted(arrayList.size() - 1);
    }

    public void set(Collection<? extends TeacherListItem> collection) {
        arrayList.clear();
        arrayList.addAll(collection);
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    private TeacherListItem get(int position) {
        return arrayList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so its layout params apply.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_teacher_list, parent, false);
        return new ViewHolder(root, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TeacherListItem item = get(position);
        holder.textViewName.setText(item.name);
        holder.textViewTime.setText(item.time);
        // Uses the fragment's activity when built from a fragment, otherwise the activity passed
        // in.
        holder.textViewLocation.setText(InternationalUtil.getInstance(fragment == null ? activity : fragment.getActivity()).getNationalityShort(item.location));
        holder.pointView.setColor(item.status.color);
        if (fragment != null)
            ImageLader.displayAvatar(fragment, item.url, holder.imageView);
        else
            ImageLader.displayAvatar(activity, item.url, holder.imageView);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;
        public TextView textViewName;
        public TextView textViewTime;
        public TextView textViewLocation;
        public PointView pointView;
        private ViewHolder.OnClickListener listener;

        public ViewHolder(View itemView, ViewHolder.OnClickListener listener) {
            super(itemView);
            pointView = (PointView) itemView.findViewById(R.id.point);
            imageView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            textViewName = (TextView) itemView.findViewById(R.id.tv_name);
            textViewTime = (TextView) itemView.findViewById(R.id.tv_time);
            textViewLocation = (TextView) itemView.findViewById(R.id.tv_loc);
            this.listener = listener;
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is -1 when the holder no longer maps to an item, for example after its
            // item was removed, so such taps are dropped.
            int p = getAdapterPosition();
            if (listener != null && p >= 0)
                listener.onClick(p);

        }

        public interface OnClickListener {
            void onClick(int position);
        }
    }


    ///////////////////////////////////outer listener//////////////////////////////////////////
    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick(TeacherListItem item);
    }
    //////////////////////////////////内部监听////////////////////////////////////////////
    private ViewHolder.OnClickListener onClickListener = new ViewHolder.OnClickListener() {
        @Override
        public void onClick(int adapterPosition) {
            if (listener != null)
                listener.onClick(get(adapterPosition));
        }
    };

    public void clear() {
        arrayList.clear();
        notifyDataSetChanged();
    }

    private Activity activity;
    private Fragment fragment;

    public TeacherListAdapter(Activity activity) {
        this.activity = activity;
    }

    public TeacherListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }
}
