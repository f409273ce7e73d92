/*
 * Shows the user's recent IM contacts, queried from Client into chatdata, which backs
 * RecentContactAdapter. onResume reloads the list and registers recentChangedObserver, which
 * reloads it on each change, and onPause passes null in its place. Pull-to-refresh posts message
 * 2, and the handler stops the indicator, removes the loading footer and reloads. Tapping a row
 * opens ContactActivity with an empty message for that contact. A query exception shows a guest
 * view whose click opens the login screen. Reaching the list bottom starts a worker thread that
 * posts to the same handler after one second.
 */
package com.tordezo.coolchat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.ContactActivity;
import com.tordezo.coolchat.activity.RegLoginCenterActivity;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.ClientInterface;
import com.tordezo.coolchat.utils.IDUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.ArrayList;
import java.util.List;

public class MessageChatListFragment extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    private static final int DEFINE_LISTROWS = 20;
    private List<RecentContact> chatdata = new ArrayList<>();
    private ListView mListView;
    private View mEmptyView;
    private ViewGroup mLoadingFooterView;
    private RecentContactAdapter myAdapter;
    private View mRootView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Worker thread that spaces bottom-of-list signals at least one second apart.
     */
    private Thread mThread;
    int currentPage = 0;

    /**
     * Each change reloads the whole list instead of merging the changed contacts.
     */
    private ClientInterface.RecentChangedObserver recentChangedObserver = new ClientInterface.RecentChangedObserver() {
        @Override
        public void onChanged(List<RecentContact> recentContacts) {
            loadMessageChatList();
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    mSwipeRefreshLayout.setRefreshing(false);
                    currentPage = 1;
                    // After removal the footer no longer counts in the list's totalItemCount.
                    mListView.removeFooterView(mLoadingFooterView);
                    loadMessageChatList();

            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_message_chat_list, container, false);
        mListView = (ListView) mRootView.findViewById(R.id.list_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
        mEmptyView = mRootView.findViewById(R.id.empty_view);
        mLoadingFooterView = (ViewGroup) inflater.inflate(R.layout.loading, null);
        mLoadingFooterView.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        myAdapter = new RecentContactAdapter(getActivity(), chatdata);
        // Added as non-selectable, so taps on the loading footer do not reach the item click
        // listener.
        mListView.addFooterView(mLoadingFooterView, null, false);

        mListView.setAdapter(myAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count turns the list position into an adapter index.
                int i = position - mListView.getHeaderViewsCount();
                RecentContact recentContact = myAdapter.getItem(i);
                if (recentContact != null) {
                    // Builds an empty message from the contact id, the session type and the
                    // current time, to identify the conversation to open.
                    IMMessage msg = MessageBuilder.createEmptyMessage(recentContact.getContactId(),
                            recentContact.getSessionType(), System.currentTimeMillis());
                    startActivity(ContactActivity.intent(getActivity(), msg, IDUtil.imIdToId
                            (msg.getSessionId())));
                }
            }
        });
        mListView.setOnScrollListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMessageChatList();

        Client.getInstance().observeRecentContactsChanged(recentChangedObserver);

    }

    @Override
    public void onPause() {
        super.onPause();
        Client.getInstance().observeRecentContactsChanged(null);
    }

    private void loadMessageChatList() {
        Client.getInstance().queryRecentContacts(new ClientInterface.QueryRecentCallback() {
            @Override
            public void onSuccess(List<RecentContact> recentContacts) {
                // Replaces the whole list on each successful query, so repeated reloads never
                // duplicate rows.
                chatdata.clear();
                chatdata.addAll(recentContacts);
                myAdapter.notifyDataSetChanged();
                // The empty view shows only when the query returned no contacts.
                mEmptyView.setVisibility(chatdata.isEmpty() ? View.VISIBLE : View.GONE);
                $(R.id.guest_view).setVisibility(View.GONE);
            }

            @Override
            public void onFailed(int errorCode) {
                showMessage(R.string.chat_history_load_data_fail);
            }

            @Override
            public void onException(Throwable throwable) {
                LogUtil.w("Nim", "queryRecentContacts onException:"+throwable);
                // A query exception shows the guest view and routes its click to the login screen.
                $(R.id.guest_view).setVisibility(View.VISIBLE);
                $(R.id.guest_view).setOnClickListener(loginbutton);
            }
        });
    }

    View.OnClickListener loginbutton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegLoginCenterActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public void onRefresh() {
        // Refresh is posted to the handler as message 2 instead of reloading directly.
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount,
                         int totalItemCount) {
        // The footer counts in totalItemCount, so this also holds for an empty list with the
        // footer attached. For example, first 0 and visible 1 give total 1.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
            // 只有当线程不在计时中，才能使其开始做加载的准备
            if ((mThread == null) || (!mThread.isAlive())) {
                //使其在加载的时候多线程下有一秒时间间隔
                mThread = new Thread() {
                    @Override
                    public void run() {
                        //让这个线程休眠1秒，在休眠结束的时候向主线程扔出一个消息即可。
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Uses the visibleItemCount captured when the thread was created. Exactly
                        // one visible row posts message 3, otherwise message 1 is posted.
                        if (visibleItemCount == 1) {
                            Message message = Message.obtain();
                            message.what = 3;
                            // The message is delivered on the thread whose looper the handler was
                            // created with, not on this worker.
                            handler.sendMessage(message);
                        } else {
                            Message message = Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                };
                mThread.start();
            }

        }
    }

    @Override
    public String getFragmentName() {
        // Fixed name returned for the BaseFragment contract.
        return "MessageChatListFragment";
    }
}
