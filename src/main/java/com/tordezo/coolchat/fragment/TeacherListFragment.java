/*
 * Shows a paged list of teachers fetched from ApiClient.getTeachers for the current user, with
 * swipe-to-refresh and loading of further pages as the user nears the end of the list. refresh is
 * the single path for requests: onRefresh resets to page 1, the scroll listener asks for pageNow,
 * and the response callback appends items, advances pageNow and sets isLoaded when paging should
 * stop. pageNow, isLoaded and isRefreshing are shared between these paths and keep duplicate or
 * needless requests from going out. Tapping a row opens that teacher's profile, and the floating
 * button opens FindTeacherActivity unless the user has the teacher role.
 */
package com.tordezo.coolchat.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.FindTeacherActivity;
import com.tordezo.coolchat.activity.ProfileForTeacherActivity;
import com.tordezo.coolchat.adapters.TeacherListAdapter;
import com.tordezo.coolchat.adapters.TeacherListItem;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.Teachers;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.tordezo.coolchat.widget.DividerItemDecoration;

public class TeacherListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "TeacherListFragment";
    /**
     * Page size; a reported total below this value marks the list as fully loaded.
     */
    private static final int DEF_ROWS_OF_LIST = 20;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TeacherListAdapter teacherListAdapter;
    private View fab;
    /**
     * Next page to request, 1-based; it advances only after a page's answer has been accepted.
     */
    private int pageNow = 1;
    /**
     * True once no further pages should be requested; only onRefresh clears it.
     */
    private boolean isLoaded = false;
    /**
     * True while a request started by refresh is outstanding; reset in onFinish.
     */
    private boolean isRefreshing = false;

    @LayoutRes
    private int getLayoutId() {
        return R.layout.fragment_teacher_list;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (RecyclerView) $(R.id.recyclerview);
        this.swipeRefreshLayout = (SwipeRefreshLayout) $(R.id.swipe_refresh_layout);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null){
                    getActivity().startActivity(new Intent(getActivity(), FindTeacherActivity.class));
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        Drawable dividerDrawable = this.getResources().getDrawable(R.drawable.divider_teacher_table);
        recyclerView.addItemDecoration(new DividerItemDecoration(dividerDrawable));
        teacherListAdapter = new TeacherListAdapter(this);
        teacherListAdapter.setOnClickListener(onItemClick);
        recyclerView.setAdapter(teacherListAdapter);
        recyclerView.addOnScrollListener(this.listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pageNow is 2 after only the first page has loaded, so returning to the screen reloads
        // it; once a second page has loaded (pageNow 3) the scrolled list is kept as it is.
        if (pageNow <= 2) {
            onRefresh();
        }
        // Visibility and enabled state are recomputed on each resume, so a role changed while the
        // fragment was hidden shows up here.
        if (CurrentUserManager.instance(CoolChatApplication.getApplication()).isTeacherRole()) {
            fab.setVisibility(View.GONE);
            fab.setEnabled(false);
        } else {
            fab.setVisibility(View.VISIBLE);
            fab.setEnabled(true);
        }
    }

    @Override
    public String getFragmentName() {
        return "";
    }

    private TeacherListAdapter.OnClickListener onItemClick = new TeacherListAdapter.OnClickListener() {
        @Override
        public void onClick(TeacherListItem item) {
            // Passes the row's raw status code rather than its display text, and null as the
            // fourth argument.
            Intent intent = ProfileForTeacherActivity.intent(getActivity(), item.id, item.name, item.location,null,item.url,item.statusInt);
            startActivity(intent);
        }
    };

    @Override
    public void onRefresh() {
        // isLoaded must be cleared first, otherwise refresh would return at once after the last
        // page had been reached.
        isLoaded = false;
        pageNow = 1;
        refresh(pageNow);
    }

    private RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Load the next page once fewer than 10 items remain below the last visible one
            if ((layoutManager.getItemCount() - 1) - layoutManager.findLastVisibleItemPosition() < 10 && !isLoaded) {
                // With 30 items and position 20 last visible, 29 - 20 = 9 triggers a load; the
                // isRefreshing check in refresh keeps repeated scroll events from sending the same
                // page twice.
                refresh(pageNow);
            }
        }
    };

    /**
     * Requests the given page from the server. If a request is already running (unless this is
     * page 1), or all pages are loaded, it only stops the refresh spinner.
     */
    public void refresh(final int page) {
        // Page 1, a refresh, goes out even while a later page is in flight; that page's answer is
        // then dropped.
        if ((!isRefreshing || page == 1) && !isLoaded) {
            isRefreshing = true;
            ApiClient.getInstance().getTeachers(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(), page, new Callback<DataList<Teachers.Item>>() {
                @Override
                public void onSuccess(Result<DataList<Teachers.Item>> result) {
                    // Responses arriving after detach, with a non-zero code, or for a page that a
                    // refresh replaced, change nothing. pageNow is then left as is, so the next
                    // scroll retries the same page.
                    if (getActivity() != null && result != null && result.getCode() == 0 && page == pageNow) {
                        DataList<Teachers.Item> teachersData = result.getData();
                        pageNow++;
                        if (page == 1) {
                            // A page-1 answer replaces the list instead of appending to it, so
                            // pull-to-refresh shows fresh rows rather than duplicates.
                            teacherListAdapter.clear();
                        }
                        // A null payload also ends paging, so scrolling stops issuing requests
                        // after an empty answer.
                        if (teachersData == null || teachersData.getTotal() < DEF_ROWS_OF_LIST) {
                            isLoaded = true;
                        }
                        if (teachersData != null && teachersData.getList() != null) {
                            for (Teachers.Item teacherItem : teachersData.getList()) {
                                TeacherListItem item = new TeacherListItem();
                                item.name = teacherItem.name;
                                // called_time is formatted by TimeDateUtil.secondToMmss for
                                // display, and status is kept both as the raw int and as the text
                                // from TeacherListItem.getStatus.
                                item.time = TimeDateUtil.secondToMmss(teacherItem.called_time);
                                item.url = teacherItem.avatar;
                                item.location = teacherItem.nationality;
                                item.id = teacherItem.id;
                                item.statusInt = teacherItem.status;
                                item.status = TeacherListItem.getStatus(teacherItem.status);
                                teacherListAdapter.add(item);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, responseString, throwable);
                    if (getActivity() != null) {
                        // Failure only shows a toast; paging state is untouched, so the same page
                        // can be requested again.
                        Toast.makeText(getActivity(), R.string.error_msg_network_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Clears the in-flight flag so refresh accepts new requests, and stops the
                    // spinner.
                    isRefreshing = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            // A pull shows the spinner before onRefresh runs, so a skipped request must still hide
            // it.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
