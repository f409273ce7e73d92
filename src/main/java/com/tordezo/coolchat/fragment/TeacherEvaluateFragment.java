/*
 * Shows a paged list of evaluations for the id given to setId, fetched from the server 20 rows at
 * a time. onViewCreated sets up the RecyclerView with both the list and the empty view hidden,
 * then requests page 1. The scroll listener asks for the next page when fewer than 10 items remain
 * below the last visible one, unless a request is running or every row is loaded. Each successful
 * page appends rows, puts the total in the title, notifies the host activity if it implements
 * UpdateAdapterLisener, and reveals either the list or the empty view. Tapping an avatar opens one
 * of two profile screens, chosen by the row's type.
 */
package com.tordezo.coolchat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.ProfileActivity;
import com.tordezo.coolchat.activity.ProfileForTeacherActivity;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.ProfileTeacherListInfo;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.widget.DividerItemDecoration;
import com.tordezo.coolchat.widget.FootPaddingDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TeacherEvaluateFragment extends TitleChangableFragment {


    private int id;

    /**
     * Must be called before the view is created, because onViewCreated sends the first request
     * with this id.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getFragmentName() {
        return "TeacherEvaluateFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_evaluate, container, false);
    }

    UpdateAdapterLisener updateAdapter;

    @Override
    public void onAttach(Activity activity) {
        // The host activity is optional; if it does not implement the interface, updateAdapter
        // stays null and the notifications are skipped.
        if (activity instanceof UpdateAdapterLisener) {
            updateAdapter = (UpdateAdapterLisener) activity;
        }
        super.onAttach(activity);
    }

    private RecyclerView recyclerView;
    private View view;
    private ListAdapter adapter;
    private String baseTitle;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) $(R.id.recyclerview);
        this.view = $(R.id.view);

        // The plain title is kept so each page sets it to base plus total, instead of appending a
        // count to an earlier count.
        this.baseTitle = getTitle();


        adapter = new ListAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);


        {
            Drawable drawable = getResources().getDrawable(R.drawable.divider_teacher_table);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(drawable);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        {
            // 76 dp is converted to pixels for the current screen; at a density of 2.0 that is 152
            // pixels, passed to FootPaddingDecoration.
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76, getResources().getDisplayMetrics());
            FootPaddingDecoration footPaddingDecoration = new FootPaddingDecoration((int) dp);
            recyclerView.addItemDecoration(footPaddingDecoration);
        }

        recyclerView.setAdapter(adapter);

        // Both stay hidden until the first successful response decides which of them to show.
        recyclerView.setVisibility(View.GONE);
        this.view.setVisibility(View.GONE);

        recyclerView.addOnScrollListener(listener);
        adapter.setOnClickListener(onClickListener);

        // The scroll listener increments from this value, so the next request is page 2.
        currentPage = 1;
        load(id, currentPage);
    }

    /**
     * Page size sent to the server.
     */
    private final int DEF_ROWS_OF_LIST = 20;
    /**
     * Holds the last page requested; a failed request rolls it back by one.
     */
    private int currentPage = 0;
    /**
     * isloading blocks overlapping requests while one is running; isLoaded stops paging once the
     * total is reached.
     */
    private boolean isloading = false;
    private boolean isLoaded = false;

    /**
     * The parameter shadows the field, so the callbacks know which page they answer and write the
     * field through TeacherEvaluateFragment.this; if page 3 fails, the field goes back to 2 and
     * the next scroll asks for 3 again.
     */
    private void load(int id, final int currentPage) {

        isloading = true;
        ApiClient.getInstance().getProfileTeacherList(id, currentPage, DEF_ROWS_OF_LIST, new Callback<DataList<ProfileTeacherListInfo>>() {
            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                isloading = false;
                // The failed page is asked for again on the next scroll.
                TeacherEvaluateFragment.this.currentPage = currentPage - 1;
            }

            @Override
            public void onSuccess(Result<DataList<ProfileTeacherListInfo>> response) {
                isloading = false;
                // A null response or non-zero code adds no rows and leaves isLoaded unchanged; the
                // page is asked for again on the next scroll.
                if (response == null || response.getCode() != 0) {
                    TeacherEvaluateFragment.this.currentPage = currentPage - 1;
                    return;
                }
                DataList<ProfileTeacherListInfo> dataList = response.getData();
                if (dataList != null && dataList.getList() != null) {
                    for (ProfileTeacherListInfo info : dataList.getList()) {
                        adapter.add(info);
                    }
                }
                // Paging stops once every evaluation of the reported total is shown, or the data
                // is missing.
                if (dataList == null || adapter.getItemCount() >= dataList.getTotal()) {
                    // With a total of 45, pages 1 and 2 give 40 rows, still below 45; page 3 adds
                    // 5, reaching 45, and paging stops.
                    isLoaded = true;
                }

                if (dataList != null) {
                    // The title becomes the base title, a space and the total count.
                    setTitle(baseTitle + " " + dataList.getTotal());
                }

                if (updateAdapter != null) {
                    updateAdapter.updateAdapter();
                }

                // The empty view appears only when the first page brings no rows; any later page,
                // or a first page with rows, shows the list.
                if (currentPage == 1 && adapter.getItemCount() == 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Keeps rows in arrival order; each add notifies one insertion at the end, so rows already
     * bound are not redrawn.
     */
    private static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        /**
         * Dates are shown as month and day only, in the device's default locale.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());

        private ArrayList<ProfileTeacherListInfo> list = new ArrayList<>();

        public ListAdapter(Fragment fragment) {
            this.fragment = fragment;
        }

        public void add(ProfileTeacherListInfo info) {
            list.add(info);
            notifyItemInserted(list.size() - 1);
        }

        public ProfileTeacherListInfo get(int index) {
            return list.get(index);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_teacher_evaluation, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        private OnClickListener listener;

        public void setOnClickListener(OnClickListener listener) {
            this.listener = listener;
        }

        /**
         * Turns a holder's adapter position into the outer callback with that row's data; nothing
         * happens when no outer listener is set.
         */
        private ViewHolder.OnClickListener onClickListener = new ViewHolder.OnClickListener() {
            @Override
            public void onClick(int position) {
                if (listener != null)
                    listener.onClick(position, list.get(position));
            }
        };

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.textViewContext.setText(get(position).content);
            // create_time is treated as seconds and multiplied by 1000 to get the milliseconds
            // that SimpleDateFormat expects.
            holder.textViewDate.setText(simpleDateFormat.format(get(position).create_time * 1000L));
            holder.textViewName.setText(get(position).name);
            holder.ratingBar.setRating(get(position).level);

            // The shared listener is set on every bind, so recycled holders also report clicks.
            holder.setOnClickListener(onClickListener);

            ImageLader.displayAvatar(fragment, list.get(position).avatar, holder.imageView);
        }

        public Fragment fragment;

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Only the avatar image is wired for clicks; taps elsewhere on the row do nothing.
         */
        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView imageView;
            public TextView textViewName;
            public TextView textViewDate;
            public TextView textViewContext;
            public RatingBar ratingBar;


            private OnClickListener onClickListener;

            public void setOnClickListener(OnClickListener onClickListener) {
                this.onClickListener = onClickListener;
            }

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.iv_avatar);
                textViewName = (TextView) itemView.findViewById(R.id.tv_name);
                textViewDate = (TextView) itemView.findViewById(R.id.tv_loc);
                textViewContext = (TextView) itemView.findViewById(R.id.tv_time);
                ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
                imageView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The position reported is the holder's current adapter position at tap time,
                    // not the one it was bound with.
                    case R.id.iv_avatar:
                        if (onClickListener != null)
                            onClickListener.onClick(getAdapterPosition());
                        break;
                }
            }

            public interface OnClickListener {
                public void onClick(int position);
            }
        }

        public interface OnClickListener {
            public void onClick(int position, ProfileTeacherListInfo info);
        }
    }

    public interface UpdateAdapterLisener {
        public void updateAdapter();
    }

    private RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            //到达底部
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();

            // With 20 items and item 12 the last visible, 20 - 1 - 12 = 7 is below 10, so the next
            // page is requested.
            if (totalItemCount - 1 - lastVisibleItem < 10 && !isLoaded && !isloading) {
                currentPage++;
                load(id, currentPage);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    private ListAdapter.OnClickListener onClickListener = new ListAdapter.OnClickListener() {
        @Override
        public void onClick(int position, ProfileTeacherListInfo info) {
            // Type "1" opens the teacher profile with name and avatar; any other type opens the
            // general profile with only the user id.
            if ("1".equals(info.type)) {
                Intent intent = ProfileForTeacherActivity.intent(getActivity(), info.user_id, info.name, null, null, info.avatar, 0);
                startActivity(intent);
            } else {
                Intent intent = ProfileActivity.intent(getActivity(), info.user_id);
                startActivity(intent);
            }
        }
    };
}
