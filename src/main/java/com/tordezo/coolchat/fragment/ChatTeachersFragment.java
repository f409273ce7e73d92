/*
 * Shows a paged list of the current user's chat records, requested with role 1 and DEFINE_LISTROWS
 * rows per page, under a swipe-to-refresh layout with a loading footer. api sends one request for
 * currentPage. Its callback stores the reply in chatRecordsListResultInfo, and doInfo turns each
 * record into an item appended to chatdata, which ChatrecordAdapter displays. Reaching the end of
 * the list starts a thread that waits one second and posts message 1 or 3 to handler, which asks
 * for the next page. A swipe refresh posts message 2, which resets to page 1 and rebuilds the
 * list. currentPage, loading and chatRecordsListResultInfo are shared by all these paths.
 */
package com.tordezo.coolchat.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.OrderdetailsActivity;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.ChatRecordsListInfo;
import com.tordezo.coolchat.http.ChatRecordsListResultInfo;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.LogUtil;

import java.util.ArrayList;

public class ChatTeachersFragment extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener{

    private static final int DEFINE_LISTROWS = 20;// 每页加载的条数
    /**
     * Root view inflated in onCreateView; initUi finds the list and the swipe layout inside it.
     */
    private View chatstudentFragment;
    LinearLayout loadingLayout;
    private ListView listView;
    private SwipeRefreshLayout mSwipeLayout;
    private LayoutInflater inflater;
    /**
     * Loading footer. Each initUi call inflates a new one, and handler removes it once every row
     * is shown or on refresh.
     */
    private ViewGroup viewGroup;
    /**
     * Delay thread started by onScroll. A new one starts only after the previous one has finished,
     * so scroll events during its one-second wait are ignored.
     */
    private Thread mThread;
    private String TAG = ChatTeachersFragment.class.getSimpleName();
    /**
     * Rows behind the adapter. The same list object is kept across refreshes and passed to each
     * new adapter.
     */
    ArrayList<MyChatRecordsListAdapterItem> chatdata = new ArrayList<MyChatRecordsListAdapterItem>();
    /**
     * Latest reply. It stays null until the first successful answer, and message 3 relies on that
     * to request the first page.
     */
    ChatRecordsListResultInfo chatRecordsListResultInfo;
    ChatrecordAdapter myAdapter;
    /**
     * Page last requested. It starts at 0, so the first request is for page 1.
     */
    int currentPage = 0;
    /** True while the request for currentPage is out, so a scroll asks for no further page. */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        chatstudentFragment = inflater.inflate(R.layout.chatteacher,container,false);

        initUi();
        return chatstudentFragment;
    }

    @Override
    public String getFragmentName() {
        return "ChatStudentsFragment";
    }

    /**
     * Sets loading and captures the page number, so each callback can tell whether a newer request
     * has replaced this one.
     */
    private void api(){
        int userId = CurrentUserManager.instance(CoolChatApplication.getApplication()).getId();
        int role = 1;
        loading = true;
        final int page = currentPage;
        ApiClient.getInstance().
                getChatRecordsList(userId, role, 0L, null, currentPage, DEFINE_LISTROWS,new Callback<DataList<ChatRecordsListInfo>>() {
                    @Override
                    public void onSuccess(Result<DataList<ChatRecordsListInfo>> result) {
                        // An answer for a page that a refresh has since replaced is dropped.
                        if (page != currentPage) {
                            return;
                        }
                        // loading is cleared only for the answer to the latest request.
                        loading = false;
                        if (result != null && result.getCode() == 0) {
                            chatRecordsListResultInfo = new ChatRecordsListResultInfo();
                            DataList<ChatRecordsListInfo> dataLists = result.getData();
                            if (dataLists != null) {
                                chatRecordsListResultInfo.list = dataLists.getList();
                                chatRecordsListResultInfo.total = dataLists.getTotal();
                            }
                            // The reply is stored even after the fragment is gone, but the rows
                            // are touched only while it is attached.
                            if (getActivity() == null || !isAdded() || isDetached() || isRemoving())
                                return;
                            doInfo();
                        } else {
                            showMessage(CoolChatApplication.getApplication().getString(R.string.chat_history_load_data_fail));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, responseString, throwable);
                        showMessage(CoolChatApplication.getApplication().getString(R.string.chat_history_load_data_fail));
                        // The failed page is asked for again on the next scroll.
                        if (page == currentPage) {
                            loading = false;
                            // For example, if page 3 fails, currentPage drops to 2, and the next
                            // message 1 raises it back to 3 and asks again.
                            currentPage = page - 1;
                        }
                    }
                });
    }

    /**
     * Appends the reply's records to chatdata as items with forrole 1, and clears the list first
     * when the reply is for page 1, so a refresh replaces the rows rather than extending them. A
     * missing or empty list posts message 1 instead, letting handler decide between asking for
     * another page and dropping the footer.
     */
    private void doInfo() {
        LogUtil.d(TAG, "doinfo");
        if (chatRecordsListResultInfo != null && chatRecordsListResultInfo.list != null && chatRecordsListResultInfo.list.isEmpty() == false) {
            if (chatRecordsListResultInfo.list.size() > 0) {
                if (currentPage == 1) {
                    chatdata.clear();
                }
                for (int j = 0; j < chatRecordsListResultInfo.list.size(); j++) {
                    ChatRecordsListInfo chatRecordsListInfo = chatRecordsListResultInfo.list.get(j);
                    MyChatRecordsListAdapterItem adapteritem = new MyChatRecordsListAdapterItem();
                    adapteritem.order_id = chatRecordsListInfo.order_id;
                    adapteritem.create_time = chatRecordsListInfo.begin_time;
                    adapteritem.total_amount = chatRecordsListInfo.total_amount;
                    adapteritem.status = chatRecordsListInfo.status;
                    adapteritem.called_time = chatRecordsListInfo.called_time;
                    adapteritem.sid = chatRecordsListInfo.sid;
                    adapteritem.tid = chatRecordsListInfo.tid;
                    adapteritem.name = chatRecordsListInfo.name;
                    adapteritem.gender = chatRecordsListInfo.gender;
                    adapteritem.type = chatRecordsListInfo.type;
                    if (!TextUtils.isEmpty(chatRecordsListInfo.avatar)) {
                        int idx = chatRecordsListInfo.avatar.lastIndexOf("http://");
                        if (idx > -1) {
                            chatRecordsListInfo.avatar = chatRecordsListInfo.avatar.substring(idx);
                        }
                    }
                    adapteritem.avatar = chatRecordsListInfo.avatar;
                    adapteritem.nationality = chatRecordsListInfo.nationality;
                    // forrole 1 selects the status wording in ChatrecordAdapter and the choseCode
                    // sent when the row is tapped.
                    adapteritem.forrole = 1;
                    chatdata.add(adapteritem);
                }
            }
            myAdapter.notifyDataSetChanged();
        } else {
            // An empty page 1 still replaces the rows.
            if (currentPage == 1) {
                chatdata.clear();
                myAdapter.notifyDataSetChanged();
            }
            Message mes = Message.obtain();
            mes.what = 1;
            handler.sendMessage(mes);
        }

    }

    /**
     * Makes the paging decisions. Message 1 means the end was reached or a page came back empty:
     * while no request is out and the adapter holds fewer rows than the last total, it asks for
     * the next page, otherwise it drops the footer. For example, with total 45 and 40 rows shown
     * it requests page 3, and at 45 rows it removes the footer. Message 3 means only the footer is
     * visible, and it requests a page only before any reply has arrived.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loading) {
                        break;
                    } else if(chatRecordsListResultInfo != null && myAdapter.getCount() < chatRecordsListResultInfo.total) {
                        currentPage += 1;
                        api();
                    } else {
                        listView.removeFooterView(viewGroup);
                    }
                    break;
                // Refresh resets to page 1 and rebuilds the view through initUi with a new adapter
                // and footer before asking again. The old rows stay until doInfo clears them for
                // page 1.
                case 2:
                    // The spinner stops at once, not when the reply arrives.
                    mSwipeLayout.setRefreshing(false);
                    currentPage = 1;
                    listView.removeFooterView(viewGroup);
                    initUi();
                    api();
                    break;
                case 3:
                    if (!loading && chatRecordsListResultInfo == null) {
                        currentPage += 1;
                        api();
                    }
                    break;

            }
        }
    };

    /**
     * Finds the views, makes a fresh adapter over chatdata and a fresh footer, and wires the
     * listeners. It runs from onCreateView and on every refresh. The footer is added before
     * setAdapter, since older platform versions require footers to be added first.
     */
    private void initUi(){
        inflater = LayoutInflater.from(getActivity());
        viewGroup = (ViewGroup)inflater.inflate(R.layout.loading, null);
        listView = (ListView) chatstudentFragment.findViewById(R.id.listview);
        mSwipeLayout=(SwipeRefreshLayout) chatstudentFragment.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        myAdapter = new ChatrecordAdapter(getActivity(),chatdata);
        // The footer cannot be selected, but it still counts in the totalItemCount that onScroll
        // receives.
        listView.addFooterView(viewGroup,null,false);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String choseCode = null;
                // position indexes chatdata directly, which lines up because the list has no
                // header views.
                final MyChatRecordsListAdapterItem item = chatdata.get(position);
                // doInfo gives every row here forrole 1, so choseCode becomes "1".
                if (item.forrole == 0) {
                    choseCode = "0";
                } else if (item.forrole == 1) {
                    choseCode = "1";
                }
                if (item != null) {
                    OrderInfo orderInfo = new OrderInfo();
                    orderInfo.setOrder_id(item.order_id);
                    orderInfo.setSid(item.sid);
                    orderInfo.setTid(item.tid);
                    orderInfo.setAvatar(item.avatar);
                    orderInfo.setCreate_time(item.create_time);
                    orderInfo.setCalled_time(item.called_time);
                    orderInfo.setTotal_amount(item.total_amount);
                    orderInfo.setStatus(item.status);
                    orderInfo.setName(item.name);
                    orderInfo.setNationality(item.nationality);
                    orderInfo.setChoseCode(choseCode);
                    OrderdetailsActivity.launch(getActivity(), orderInfo);
                }
            }
        });
        listView.setOnScrollListener(this);
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, int totalItemCount) {
        // Fires when the last item, footer included, is on screen. For example, with no rows yet
        // only the footer shows, so 0 + 1 == 1. After the wait, visibleItemCount 1 sends message
        // 3, which requests page 1; with rows on screen it sends message 1.
        if(firstVisibleItem + visibleItemCount == totalItemCount){
            if(mThread == null || !mThread.isAlive()){
                mThread = new Thread(){
                    @Override
                    public void run() {
                        try {
                            // The pause limits paging checks to about one per second while the
                            // list sits at its end.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(visibleItemCount == 1) {
                            Message mes = Message.obtain();
                            mes.what = 3;
                            handler.sendMessage(mes);
                        } else {
                            Message mes = Message.obtain();
                            mes.what = 1;
                            handler.sendMessage(mes);
                        }

                    }
                };
                mThread.start();

            }
        }

    }

    @Override
    public void onRefresh() {
        Message mes = Message.obtain();
        mes.what = 2;
        handler.sendMessage(mes);
    }
}
