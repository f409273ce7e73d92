/*
 * RecyclerView adapter for TeacherListItem rows, each showing a name, a time, a colored status
 * point and an avatar. A click travels from the ViewHolder's own listener, which reports the
 * adapter position, to the adapter's internal listener. That listener looks up the item and passes
 * it to the listener given to setOnClickListener. add, set and clear change the backing list and
 * send the matching RecyclerView notification. Avatars load through ImageLader with the fragment
 * when one was given, and with the activity otherwise.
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
import com.tordezo.coolchat.widget.PointView;

import java.util.ArrayList;
import java.util.Collection;

public class FansListAdapter extends RecyclerView.Adapter<FansListAdapter.ViewHolder> {

    /**
     * Public callback that receives the clicked item itself rather than its position.
     */
    public interface OnClickListener {
        void onClick(TeacherListItem item);
    }

    private Activity activity;
    private Fragment fragment;
    /**
     * set copies the given elements into this list, so later changes to the caller's collection do
     * not show here.
     */
    private ArrayList<TeacherListItem> arrayList = new ArrayList<>();

    public FansListAdapter(Activity activity) {
        this.activity = activity;
    }

    public FansListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Bridges holder positions to items; a click before setOnClickListener has been called is
     * ignored.
     */
    private ViewHolder.OnClickListener onClickListener = new ViewHolder.OnClickListener() {
        @Override
        public void onClick(int adapterPosition) {
            if (listener != null) {
                listener.onClick(get(adapterPosition));
            }
        }
    };

    public void add(TeacherListItem item) {
        arrayList.add(item);
        // Notifies only the inserted position, so existing rows are not rebound.
        notifyItemInserted(arrayList.size() - 1);
    }

    /**
     * Replaces all items and rebinds the whole list; a null collection makes addAll throw.
     */
    public void set(Collection<? extends TeacherListItem> collection) {
        arrayList.clear();
        arrayList.addAll(collection);
        notifyDataSetChanged();
    }

    private TeacherListItem get(int position) {
        return arrayList.get(position);
    }

    @Override
    public FansListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fans_list, parent, false);
        return new FansListAdapter.ViewHolder(root, onClickListener);
    }

    @Override
    public void onBindViewHolder(FansListAdapter.ViewHolder holder, int position) {
        TeacherListItem item = get(position);
        holder.textViewName.setText(item.name);
        holder.textViewTime.setText(item.time);
        holder.pointView.setColor(item.status.color);
        // Each constructor sets exactly one of fragment and activity, and that one decides which
        // ImageLader overload is used.
        if (fragment != null) {
            ImageLader.displayAvatar(fragment, item.url, holder.imageView);
        } else {
            ImageLader.displayAvatar(activity, item.url, holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public interface OnClickListener {
            void onClick(int position);
        }

        public PointView pointView;
        public ImageView imageView;
        public TextView textViewName;
        public TextView textViewTime;

        private OnClickListener listener;

        public ViewHolder(View itemView, OnClickListener listener) {
            super(itemView);
            pointView = (PointView) itemView.findViewById(R.id.point);
            imageView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            textViewName = (TextView) itemView.findViewById(R.id.tv_name);
            textViewTime = (TextView) itemView.findViewById(R.id.tv_time);
            this.listener = listener;
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int p = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while the holder is being removed or its
            // data is waiting for layout. Such clicks are dropped instead of indexing the list
            // with -1.
            if (listener != null && p >= 0) {
                listener.onClick(p);
            }
        }
    }

    public void clear() {
        arrayList.clear();
        notifyDataSetChanged();
    }
}
