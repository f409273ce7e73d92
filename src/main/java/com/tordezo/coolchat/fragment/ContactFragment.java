/*
 * Shows one chat conversation as a scrolling list of real messages mixed with locally built tip
 * rows, starting from the message passed in its arguments. When the view is created it builds the
 * adapter, wires the click, long-click, resize, touch and scroll listeners, registers a message
 * status observer, and asks Client for a first page of history anchored at that message. Scrolling
 * near the top fetches older pages anchored at the earliest message held in cursor. The isLoading
 * and isLoaded flags let only one history query run at a time, and none after a short page. The
 * host activity can implement ViewingListener and Listener to hear about touches and
 * incoming-avatar taps, and callers push new messages through add.
 */
package com.tordezo.coolchat.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.ShowBigAvatarActivity;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.ClientInterface;
import com.tordezo.coolchat.message.MessageHelper;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TimeDateUtil;
import com.tordezo.coolchat.widget.HeadPaddingDecoration;
import com.tordezo.coolchat.widget.SizeObservableRecyclerView;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactFragment extends BaseFragment {
    /**
     * Bundle key under which newFragment stores the serializable message; onViewCreated reads it
     * back as the first history cursor.
     */
    private static final String KEY_MESSAGE = "ContactFragment:KEY_MESSAGE";
    /**
     * Page size for every history query; a page shorter than this means no older records remain.
     */
    private static final int DEF_ROWS_OF_LIST = 20;
    private SizeObservableRecyclerView recyclerView;
    private ContactAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Anchor passed to each history query; after a non-empty page it becomes that page's first
     * element, which is the top row of the block just loaded.
     */
    private IMMessage cursor;
    private String rSideAvatar;
    private String lSideAvatar;
    /**
     * Fires a query once the first visible row index drops below 10, so older history arrives
     * before the user reaches the top; the load flags make repeated scroll events cheap no-ops
     * while a query is pending.
     */
    private RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager.findFirstVisibleItemPosition() < 10) {
                queryMessageRecord();
            }
        }
    };
    /**
     * Set before each query and cleared in every callback path, success, failure or exception, so
     * a failed load can be retried by scrolling again.
     */
    private boolean isLoading = false;
    /**
     * Becomes true once a page returns fewer than 20 items; a null list leaves it false, so
     * querying continues.
     */
    private boolean isLoaded = false;

    @Override
    public String getFragmentName() {
        return "";
    }

    /**
     * The fragment must be created here, because onViewCreated reads its arguments without a null
     * check.
     */
    public static ContactFragment newFragment(IMMessage message) {
        ContactFragment contactFragment = new ContactFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_MESSAGE, message);
        contactFragment.setArguments(bundle);
        return contactFragment;
    }

    /**
     * Can be called before the view exists: the value is kept and handed to the adapter in
     * onViewCreated; if the adapter already exists, every row is rebound.
     */
    public void setrSideAvatar(String rSideAvatar) {
        if (adapter != null) {
            adapter.setrSideAvatar(rSideAvatar);
        }
        this.rSideAvatar = rSideAvatar;
    }

    /**
     * Same as the right-side setter, for rows of incoming messages.
     */
    public void setlSideAvatar(String lSideAvatar) {
        if (adapter != null) {
            adapter.setlSideAvatar(lSideAvatar);
        }
        this.lSideAvatar = lSideAvatar;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params are not resolved against the
        // container.
        return View.inflate(getActivity(), R.layout.fragment_contact, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (SizeObservableRecyclerView) $(R.id.recyclerview);
        adapter = new ContactAdapter(getActivity());
        adapter.setrSideAvatar(rSideAvatar);
        adapter.setlSideAvatar(lSideAvatar);
        // Routes child clicks by view id: the content image opens ShowBigAvatarActivity with the
        // file URL, an incoming avatar opens the profile, and a status icon resends only when
        // sending failed; other clicks, such as text or an outgoing avatar, do nothing. The null
        // check covers get returning null for a stale position.
        adapter.setOnClickListener(new ContactAdapter.OnClickListener() {
            @Override
            public void onClick(View view, int position, IMMessage message) {
                if (message != null) {
                    if (view.getId() == R.id.imageViewContent) {
                        ShowBigAvatarActivity.launch(getActivity(), view, MessageHelper.getFileUrl(message));
                    } else if (view.getId() == R.id.imageView && message.getDirect() == MsgDirectionEnum.In) {
                        gotoUserProfile();
                    } else if (view.getId() == R.id.iv_status && message.getStatus() == MsgStatusEnum.fail) {
                        resend(message);
                    }
                }
            }
        });
        // Only the text child is a TextView, so a long press copies the message text and toasts
        // the copied string; any exception, such as a detached activity, is caught and ignored.
        adapter.setOnLongClickListener(new ContactAdapter.OnLongClickListener() {
            @Override
            public void onLongClick(View view, int position, IMMessage message) {
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, textView.getText().toString()));
                        Toast.makeText(getActivity(), getResources().getString(R.string.copied)+textView.getText().toString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        // Converts 16 dp to pixels for the decoration, e.g. 32 px at a display density of 2.0.
        recyclerView.addItemDecoration(new HeadPaddingDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics())));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(listener);
        // Whenever the list changes size, it jumps to the last row so the newest message stays in
        // view; an empty adapter is skipped because position -1 is not valid.
        recyclerView.setOnSizeChangedListener(new SizeObservableRecyclerView.SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null && adapter.getItemCount() > 0) {
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });
        // Calls the host on every touch event, moves included, and returns false so RecyclerView
        // still scrolls.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getActivity() instanceof ViewingListener) {
                    ((ViewingListener) getActivity()).onViewing();
                }
                return false;
            }
        });
        // Any status change of a message triggers a delayed full refresh so the status icons
        // update, until the view is destroyed.
        Client.getInstance().observeMsgStatus(statusObserver, true);
        // Each view creation restarts from the argument message, because the previous adapter and
        // its rows are gone.
        IMMessage message = (IMMessage) getArguments().getSerializable(KEY_MESSAGE);
        cursor = message;
        // The new adapter is empty, so history is loaded again from the cursor.
        isLoaded = false;
        initMessageRecord();
    }

    /**
     * Kept in a final field because the same instance must be passed when unregistering in
     * onDestroyView.
     */
    private final ClientInterface.MessageObserver statusObserver = new ClientInterface.MessageObserver() {
        @Override
        public void onEvent(IMMessage imMessage) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroyView() {
        // Balances the registration made in onViewCreated, so recreating the view never leaves two
        // observers posting refreshes.
        Client.getInstance().observeMsgStatus(statusObserver, false);
        super.onDestroyView();
    }

    /**
     * Does nothing unless the host implements Listener; exceptions thrown by the host are caught.
     */
    private void gotoUserProfile() {
        FragmentActivity activty = getActivity();
        if (activty instanceof Listener) {
            try {
                ((Listener) activty).onGotoUserProfile();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Refreshes after a delay so the status icon redraws; the status observer also refreshes when
     * the SDK reports the change.
     */
    private void resend(IMMessage message) {
        Client.getInstance().resendMessage(message);
        notifyDataSetChanged();
    }

    /**
     * First page: each message goes through adapter.add, so time tips are inserted between them,
     * and the first one becomes the cursor. A null or empty result adds a "No chat history" tip
     * instead. Example: 20 rows returned keeps isLoaded false so scrolling fetches more, while 7
     * rows sets it true.
     */
    private void initMessageRecord() {
        if (!isLoading && !isLoaded) {
            isLoading = true;
            Client.getInstance().queryMessageRecord(cursor, DEF_ROWS_OF_LIST, new ClientInterface.MessageRecordCallback() {
                @Override
                public void onSuccess(List<IMMessage> list) {
                    if (list == null || list.size() <= 0) {
                        adapter.addTip("No chat history");
                    }
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            IMMessage message = list.get(i);
                            adapter.add(message);
                            if (i == 0) {
                                cursor = message;
                            }
                        }
                    }
                    // The adapter always holds at least one row here, either a message or the
                    // empty-history tip, so the target position is never negative.
                    layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                    if (list != null && list.size() < DEF_ROWS_OF_LIST) {
                        isLoaded = true;
                    }
                    isLoading = false;
                }

                @Override
                public void onFailed(int i) {
                    isLoading = false;
                    LogUtil.w("queryMessage:onSuccess", i + "");
                }

                @Override
                public void onException(Throwable throwable) {
                    isLoading = false;
                    LogUtil.w("queryMessage:onSuccess", throwable + "");
                }
            });
        }
    }

    /**
     * Older pages go to the top through insertAll in one block, bypassing add, so no time tips are
     * generated inside them. The list is not scrolled afterwards.
     */
    private void queryMessageRecord() {
        if (!isLoading && !isLoaded) {
            isLoading = true;
            Client.getInstance().queryMessageRecord(cursor, DEF_ROWS_OF_LIST, new ClientInterface.MessageRecordCallback() {
                @Override
                public void onSuccess(List<IMMessage> list) {
                    LogUtil.w("queryMessage:onSuccess", list + "");
                    if (list != null && list.size() > 0) {
                        ArrayList<IMMessage> messages = new ArrayList<>();
                        for (IMMessage message : list) {
                            messages.add(message);
                        }
                        adapter.insertAll(messages);
                        cursor = list.get(0);
                    }
                    if (list != null && list.size() < DEF_ROWS_OF_LIST) {
                        isLoaded = true;
                    }
                    isLoading = false;
                }

                @Override
                public void onFailed(int i) {
                    isLoading = false;
                    LogUtil.w("queryMessage:onFailed", i + "");
                }

                @Override
                public void onException(Throwable throwable) {
                    isLoading = false;
                    LogUtil.w("queryMessage:onException", throwable + "");
                }
            });
        }
    }

    /**
     * Rebinds every row 200 ms later on the RecyclerView's handler, since a status event carries
     * no row position; it needs the view to have been created, because recyclerView is only set in
     * onViewCreated.
     */
    public void notifyDataSetChanged() {
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 200);
    }

    /**
     * Appends through adapter.add, so a time tip may precede the message, then scrolls to the
     * bottom; like notifyDataSetChanged, it needs the view to have been created.
     */
    public void add(IMMessage message) {
        adapter.add(message);
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Holds real messages and tip messages in one list; each row's view type comes from getType,
     * and both avatars are applied by direction at bind time.
     */
    private static class ContactAdapter extends RecyclerView.Adapter {
        private ArrayList<IMMessage> messages = new ArrayList<>();
        private Context context;
        private String rSideAvatar;
        private String lSideAvatar;
        private OnClickListener onClickListener;
        private OnLongClickListener onLongClickListener;

        public ContactAdapter(Context context) {
            this.context = context;
        }

        public ArrayList<IMMessage> getMessages() {
            return messages;
        }

        /**
         * Returns null instead of throwing for an out-of-range position, e.g. -1 from
         * getAdapterPosition after a row was removed.
         */
        protected IMMessage get(int position) {
            IMMessage message = null;
            try {
                message = messages.get(position);
            } catch (Exception e) {
            }
            return message;
        }

        /**
         * Inserts the whole collection at index 0 with a single range notification, shifting every
         * existing row down by its size.
         */
        public void insertAll(Collection<? extends IMMessage> collection) {
            messages.addAll(0, collection);
            notifyItemRangeInserted(0, collection.size());
        }

        /**
         * Adds each item through the single-message add, so time tips are applied along the way.
         */
        public void add(List<IMMessage> list) {
            for (IMMessage i : list) {
                add(i);
            }
        }

        /**
         * Example: if the last row was sent at 10:00:00, a message at 10:04:59 differs by 299000
         * ms, under 300000, so no tip; one at 10:05:00 reaches 300000 and gets a tip. Neither
         * check fires when the new message or the last row is itself a tip.
         */
        public void add(IMMessage m) {
            // a time tip goes before the first message and after a gap of five minutes or more
            if (messages.size() >= 1 && m.getMsgType() != MsgTypeEnum.tip && get(messages.size() - 1).getMsgType() != MsgTypeEnum.tip && (m.getTime() - get(messages.size() - 1).getTime()) >= 5 * 60 * 1000) {
                addTip(TimeDateUtil.smartTime(m.getTime()));
            } else if (messages.size() == 0 && m.getMsgType() != MsgTypeEnum.tip) {
                addTip(TimeDateUtil.smartTime(m.getTime()));
            }
            messages.add(m);
            notifyItemInserted(messages.size() - 1);
        }

        public void addTip(String tip) {
            // Builds a tip message through the SDK with a system session type and no session id,
            // then sets its content to the text; getType maps it to the system row.
            IMMessage message = MessageBuilder.createTipMessage(tip, SessionTypeEnum.System, null);
            message.setContent(tip);
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
        }

        /**
         * Every row shows an avatar, so the whole list is rebound rather than one item.
         */
        public void setrSideAvatar(String rSideAvatar) {
            this.rSideAvatar = rSideAvatar;
            notifyDataSetChanged();
        }

        public void setlSideAvatar(String lSideAvatar) {
            this.lSideAvatar = lSideAvatar;
            notifyDataSetChanged();
        }

        /**
         * Maps the view type ordinal to a layout; incoming and outgoing rows use different layouts
         * but the same MessageHolder, so both layouts must contain all four ids it looks up. An
         * unmatched type returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == ITEM_TYPE.ITEM_TYPE_SYSTEM.ordinal()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_system, parent, false);
                holder = new SystemHolder(view);
            } else if (viewType == ITEM_TYPE.ITEM_TYPE_MESSAGE.ordinal()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_message, parent, false);
                holder = new MessageHolder(view);
            } else if (viewType == ITEM_TYPE.ITEM_TYPE_MESSAGE_R.ordinal()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_message_r, parent, false);
                holder = new MessageHolder(view);
            }
            return holder;
        }

        public void setOnClickListener(OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
            this.onLongClickListener = onLongClickListener;
        }

        /**
         * Listeners are recreated on each bind and read getAdapterPosition at click time, so a row
         * still resolves correctly after older pages shift it down.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final IMMessage message = get(position);
            if (holder instanceof MessageHolder) {
                final MessageHolder messageHolder = (MessageHolder) holder;
                messageHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onClickListener != null) {
                            onClickListener.onClick(view, messageHolder.getAdapterPosition(), get(messageHolder.getAdapterPosition()));
                        }
                    }
                });
                messageHolder.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (onLongClickListener != null) {
                            onLongClickListener.onLongClick(view, messageHolder.getAdapterPosition(), get(messageHolder.getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so no click is delivered after
                        // it.
                        return true;
                    }
                });
                // Outgoing rows show the right-side avatar and every other direction the left-side
                // one.
                if (message.getDirect() == MsgDirectionEnum.Out) {
                    ImageLader.displayAvatar(context, rSideAvatar, messageHolder.imageViewAvatar);
                } else {
                    ImageLader.displayAvatar(context, lSideAvatar, messageHolder.imageViewAvatar);
                }
                // Only sending, fail and success set the status icon; any other status leaves it
                // unchanged.
                if (message.getStatus() == MsgStatusEnum.sending) {
                    messageHolder.iv_status.setImageResource(R.drawable.drawable_sending);
                } else if (message.getStatus() == MsgStatusEnum.fail) {
                    messageHolder.iv_status.setImageResource(R.mipmap.icon_message_send_fail);
                } else if (message.getStatus() == MsgStatusEnum.success) {
                    messageHolder.iv_status.setImageDrawable(null);
                }
                // Any non-text type is shown as an image loaded from the message's file URL.
                if (message.getMsgType() == MsgTypeEnum.text) {
                    messageHolder.imageViewContent.setVisibility(View.GONE);
                    messageHolder.textView.setVisibility(View.VISIBLE);
                    messageHolder.textView.setText(message.getContent());
                } else {
                    messageHolder.textView.setVisibility(View.GONE);
                    messageHolder.imageViewContent.setVisibility(View.VISIBLE);
                    ImageLader.displayImage(context, MessageHelper.getFileUrl(message), ((MessageHolder) holder).imageViewContent);
                }
            } else if (holder instanceof SystemHolder) {
                ((SystemHolder) holder).textView.setText(message.getContent());
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Both this method and onCreateViewHolder use ordinals of the same enum, so reordering its
         * constants cannot make them disagree.
         */
        @Override
        public int getItemViewType(int position) {
            return getType(get(position)).ordinal();
        }

        /**
         * Tips map to the system row before direction is checked; outgoing messages then map to
         * the right-side row, and everything else to the left-side one.
         */
        private ITEM_TYPE getType(IMMessage message) {
            return message.getMsgType() == MsgTypeEnum.tip ? ITEM_TYPE.ITEM_TYPE_SYSTEM : message.getDirect() == MsgDirectionEnum.Out ? ITEM_TYPE.ITEM_TYPE_MESSAGE_R : ITEM_TYPE.ITEM_TYPE_MESSAGE;
        }

        /**
         * The position may be -1 and the message null when the row no longer exists.
         */
        public interface OnClickListener {
            void onClick(View view, int position, IMMessage message);
        }

        /**
         * Called only with the view that was pressed; the position and message can also be -1 and
         * null.
         */
        public interface OnLongClickListener {
            void onLongClick(View view, int position, IMMessage message);
        }

        /**
         * A tip row only needs its text, which onBindViewHolder sets from the tip's content.
         */
        class SystemHolder extends RecyclerView.ViewHolder {
            private TextView textView;

            public SystemHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textView);
            }
        }

        /**
         * Serves both message layouts; it keeps references to the text, avatar, content image and
         * status icon.
         */
        class MessageHolder extends RecyclerView.ViewHolder {
            private View view;
            private TextView textView;
            private ImageView imageViewAvatar;
            private ImageView imageViewContent;
            private ImageView iv_status;

            public MessageHolder(View itemView) {
                super(itemView);
                view = itemView;
                textView = (TextView) itemView.findViewById(R.id.textView);
                imageViewAvatar = (ImageView) itemView.findViewById(R.id.imageView);
                imageViewContent = (ImageView) itemView.findViewById(R.id.imageViewContent);
                iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            }

            /**
             * One listener serves all four children; the fragment's dispatcher tells them apart by
             * view id.
             */
            void setOnClickListener(View.OnClickListener listener) {
                textView.setOnClickListener(listener);
                imageViewAvatar.setOnClickListener(listener);
                imageViewContent.setOnClickListener(listener);
                iv_status.setOnClickListener(listener);
            }

            void setOnLongClickListener(View.OnLongClickListener listener) {
                textView.setOnLongClickListener(listener);
                imageViewAvatar.setOnLongClickListener(listener);
                imageViewContent.setOnLongClickListener(listener);
                iv_status.setOnLongClickListener(listener);
            }
        }

        public static enum ITEM_TYPE {
            ITEM_TYPE_MESSAGE, ITEM_TYPE_MESSAGE_R, ITEM_TYPE_SYSTEM;
        }
    }

    /**
     * The host can implement this to be told of every touch on the list.
     */
    public interface ViewingListener {
        void onViewing();
    }

    /**
     * Called only when the avatar of an incoming message is tapped.
     */
    public interface Listener {
        void onGotoUserProfile();
    }
}
