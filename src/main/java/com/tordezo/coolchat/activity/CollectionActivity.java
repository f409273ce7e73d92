/*
 * Shows the user's collected teachers in a three-column grid that reloads each time the screen
 * resumes and on pull-to-refresh. refreshTeacher fetches the list through ApiClient.getCollection,
 * rebuilds the adapter from the response and toggles an empty-state view. isRefreshing is shared
 * by the refresh methods and their callbacks so that only one request runs at a time. Tapping a
 * cell opens ProfileForTeacherActivity for that teacher.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.FansListAdapter;
import com.tordezo.coolchat.adapters.TeacherListItem;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.Teachers;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.tordezo.coolchat.widget.DividerItemDecoration;

public class CollectionActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * True from the moment a request is sent until its success or failure callback runs. The
     * refresh methods check it before starting a request.
     */
    private boolean isRefreshing;
    private RecyclerView recyclerView;
    private FansListAdapter teacherListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_collection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = $(R.id.recyclerview);
        // Three cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        Drawable drawable = getResources().getDrawable(R.drawable.divider_teacher_table);
        recyclerView.addItemDecoration(new DividerItemDecoration(drawable));
        teacherListAdapter=new FansListAdapter(this);
        teacherListAdapter.setOnClickListener(onItemClick);
        recyclerView.setAdapter(teacherListAdapter);
        swipeRefreshLayout = $(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorTint);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Passes the tapped item's id, name, location, avatar url and numeric status; the fourth
     * argument is null.
     */
    private FansListAdapter.OnClickListener onItemClick =new FansListAdapter.OnClickListener(){

        @Override
        public void onClick(TeacherListItem item) {
            Intent intent = ProfileForTeacherActivity.intent(CollectionActivity.this, item.id, item.name, item.location,null, item.url,item.statusInt);
            startActivity(intent);
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from a profile shows the current
        // collection.
        refresh();
    }

    private void refresh() {
        refreshTeacher();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refreshFans() {
        if (isRefreshing) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        isRefreshing = true;
        ApiClient.getInstance().getFans(new Callback<DataList<Teachers.Item>>() {

            @Override
            public void onSuccess(Result<DataList<Teachers.Item>> result) {
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                if (!isFinishing() && result != null && result.getCode() == 0) {
                    DataList<Teachers.Item> teachersData = result.getData();
                    teacherListAdapter.clear();
                    if (teachersData != null && teachersData.getList() != null && teachersData.getTotal() > 0) {
                        for (Teachers.Item i : teachersData.getList()) {
                            TeacherListItem item = new TeacherListItem();
                            item.name = i.name;
                            item.time = TimeDateUtil.secondToMmss(i.learning_time);
                            item.url = i.avatar;
                            item.location = i.nationality;
                            item.id = i.id;
                            item.statusInt = i.status;
                            item.status = TeacherListItem.getStatus(i.status);
                            teacherListAdapter.add(item);
                        }
                    } else {
                        $(R.id.view_empty).setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                if (!isFinishing()) {
                    Toast.makeText(CollectionActivity.this, R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }
    private void refreshTeacher() {
        // A refresh requested while one is running is dropped. The spinner is stopped because a
        // pull gesture turns it on by itself.
        if (isRefreshing) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        isRefreshing = true;
        ApiClient.getInstance().getCollection(new Callback<DataList<Teachers.Item>>() {

            @Override
            public void onSuccess(Result<DataList<Teachers.Item>> result) {
                // The flag and spinner are reset before the finishing check, so they end
                // consistent even when the screen is closing.
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                // A null result or a non-zero code leaves the current list and empty view
                // unchanged.
                if (!isFinishing() && result != null && result.getCode() == 0) {
                    DataList<Teachers.Item> teachersData = result.getData();
                    // The adapter is cleared and the empty view hidden before filling, so a
                    // refresh replaces the grid rather than appending to it.
                    teacherListAdapter.clear();
                    $(R.id.view_empty).setVisibility(View.GONE);
                    // A null payload, a null list or a total of 0 shows the empty view. For
                    // example, a response with total 0 ends with an empty grid and the empty view
                    // visible.
                    if (teachersData != null && teachersData.getList() != null && teachersData.getTotal() > 0) {
                        for (Teachers.Item i : teachersData.getList()) {
                            TeacherListItem item = new TeacherListItem();
                            item.name = i.name;
                            // called_time is formatted by TimeDateUtil.secondToMmss for the cell's
                            // time text.
                            item.time = TimeDateUtil.secondToMmss(i.called_time);
                            item.url = i.avatar;
                            item.location = i.nationality;
                            item.id = i.id;
                            item.statusInt = i.status;
                            // statusInt keeps the raw code for the profile screen, while status
                            // holds what TeacherListItem.getStatus maps it to.
                            item.status = TeacherListItem.getStatus(i.status);
                            teacherListAdapter.add(item);
                        }
                    } else {
                        $(R.id.view_empty).setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                // On a network failure a toast is shown and the screen closes instead of keeping a
                // stale list.
                super.onFailure(statusCode, responseString, throwable);
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                if (!isFinishing()) {
                    Toast.makeText(CollectionActivity.this, R.string.dialog_message_networkinterrupt, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }
}
