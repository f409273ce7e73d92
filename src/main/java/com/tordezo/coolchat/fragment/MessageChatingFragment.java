/*
 * Shows one chat conversation as a scrolling list of messages kept in memory, with time tip rows
 * placed between them. Callers feed it through add, which appends to the inner ContactAdapter and
 * scrolls to the last row, while message status events from Client lead to a delayed full redraw.
 * The adapter picks one of three row layouts per message: tip, incoming or outgoing. Tapping an
 * image opens it large, long-pressing text copies it, and touching the list informs a host
 * activity that implements ViewingListener. The status observer is added in onViewCreated and
 * removed in onDestroyView, so those two calls must stay paired.
 */
package com.tordezo.coolchat.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class MessageChatingFragment extends BaseFragment {

    private SizeObservableRecyclerView recyclerView;
    private ContactAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Implemented by the host activity to hear of every touch on the list; the fragment checks
     * with instanceof, so implementing it is optional.
     */
    public interface ViewingListener {
        void onViewing();
    }

    @Override
    public String getFragmentName() {
        return "";
    }

    public static MessageChatingFragment newFragment() {
        MessageChatingFragment instant = new MessageChatingFragment();
        Bundle bundle = new Bundle();
        instant.setArguments(bundle);
        return instant;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied.
        return View.inflate(getActivity(), R.layout.fragment_contact, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (SizeObservableRecyclerView) $(R.id.recyclerview);
        adapter = new ContactAdapter(getActivity());
        // Only taps on the image view lead anywhere; taps on the text or status icon reach here
        // too but fall through the switch. The message is null when the row's position was no
        // longer valid.
        adapter.setOnClickListener(new ContactAdapter.OnClickListener() {
            @Override
            public void onClick(View view, int position, IMMessage message) {
                if (message != null) {
                    switch (view.getId()) {
                        case R.id.imageViewContent:
                            ShowBigAvatarActivity.launch(getActivity(), view, MessageHelper.getFileUrl(message));
                            break;
                    }
                }
            }
        });
        adapter.setOnLongClickListener(new ContactAdapter.OnLongClickListener() {
            @Override
            public void onLongClick(View view, int position, IMMessage message) {
                // Only a TextView is copied; the image and status views are ImageViews and are
                // ignored. Any exception, such as a null activity once the fragment is detached,
                // is swallowed so a long press never crashes.
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, tv.getText().toString()));
                        Toast.makeText(getActivity(), getResources().getString(R.string.copied) + tv.getText().toString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        // 16 dp converted to pixels for the head padding; at a density of 2.0 this is 32 px.
        recyclerView.addItemDecoration(new HeadPaddingDecoration((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics())));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Whenever the list changes size it jumps to the last row so the newest message stays in
        // view; an empty list is skipped because position -1 would be invalid.
        recyclerView.setOnSizeChangedListener(
                new SizeObservableRecyclerView.SizeChangedListener() {
                    @Override
                    public void onSizeChanged(int w, int h, int oldw, int oldh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null && adapter.getItemCount() > 0) {
                            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof ViewingListener) {
                    ((ViewingListener) getActivity()).onViewing();
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works
                // after the listener is told.
                return false;
            }
        });
        // Any message status change triggers a full refresh, because the changed row is not looked
        // up. The observer stops with the view.
        Client.getInstance().observeMsgStatus(statusObserver, true);
    }

    /**
     * Created once per fragment so the same instance reaches both the register and the unregister
     * call; a different instance would not be removed.
     */
    private final ClientInterface.MessageObserver statusObserver = new ClientInterface.MessageObserver() {

        @Override
        public void onEvent(IMMessage message) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroyView() {
        Client.getInstance().observeMsgStatus(statusObserver, false);
        super.onDestroyView();
    }


    /**
     * The redraw is posted to the list with a 200 ms delay and runs on the UI thread, so it may be
     * called from the status callback; each call posts its own redraw. recyclerView and adapter
     * are set only in onViewCreated, so calling this earlier throws.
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
     * The adapter may append a time tip before the message, so the last index is the message
     * itself, not the tip.
     */
    public void add(IMMessage message) {
        adapter.add(message);
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Counts tip rows as well as messages.
     */
    public int getCount() {
        return adapter.getItemCount();
    }

    private static class ContactAdapter extends RecyclerView.Adapter {

        /**
         * Holds real messages and generated tips in display order; adapter positions index it
         * directly.
         */
        private ArrayList<IMMessage> messages = new ArrayList<>();

        private Context context;

        /**
         * Returns the list itself, so changes made through it skip the notify calls.
         */
        public ArrayList<IMMessage> getMessages() {
            return messages;
        }

        public ContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Returns null instead of throwing for a bad position, such as -1 from getAdapterPosition
         * on a detached holder; callers must check for null.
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
         * Prepends a block of messages without adding time tips, unlike add.
         */
        public void insertAll(Collection<? extends IMMessage> collection) {
            messages.addAll(0, collection);
            notifyItemRangeInserted(0, collection.size());
        }

        /**
         * Goes through the single add so each message gets the time tip rule.
         */
        public void add(List<IMMessage> messages) {
            for (IMMessage message : messages) {
                add(message);
            }
        }

        public void add(IMMessage m) {
            // A tip showing m's time goes before m when m and the last row are both non-tip
            // messages and m is at least 5 minutes (300000 ms) newer. Example: last row at
            // 10:00:00 and m at 10:05:00 gives 300000, so a tip is added; at 10:04:59 none is. The
            // first non-tip message of an empty list always gets one; a message following a tip
            // row never does.
            if (messages.size() >= 1 && m.getMsgType() != MsgTypeEnum.tip && get(messages.size() - 1).getMsgType() != MsgTypeEnum.tip && m.getTime() - get(messages.size() - 1).getTime() >= 5 * 60 * 1000) {
                addTip(TimeDateUtil.smartTime(m.getTime()));
            } else if (messages.size() == 0 && m.getMsgType() != MsgTypeEnum.tip) {
                addTip(TimeDateUtil.smartTime(m.getTime()));
            }
            messages.add(m);
            notifyItemInserted(messages.size() - 1);
        }

        /**
         * Built as a system-session tip message whose content is set to the text, which
         * SystemHolder later shows through getContent.
         */
        public void addTip(String tip) {
            IMMessage tipMessage = MessageBuilder.createTipMessage(tip, SessionTypeEnum.System, null);
            tipMessage.setContent(tip);
            messages.add(tipMessage);
            notifyItemInserted(messages.size() - 1);
        }

        /**
         * viewType is an ITEM_TYPE ordinal from getItemViewType. Incoming and outgoing rows use
         * different layouts but share MessageHolder, so both layouts must contain the textView,
         * imageViewContent and iv_status ids.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == ITEM_TYPE.ITEM_TYPE_SYSTEM.ordinal()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chating_system, parent, false);
                viewHolder = new SystemHolder(view);
            } else if (viewType == ITEM_TYPE.ITEM_TYPE_MESSAGE.ordinal()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chating_message, parent, false);
                viewHolder = new MessageHolder(view);
            } else if (viewType == ITEM_TYPE.ITEM_TYPE_MESSAGE_R.ordinal()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chating_message_r, parent, false);
                viewHolder = new MessageHolder(view);
            }
            return viewHolder;
        }


        public void setOnClickListener(OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
            this.onLongClickListener = onLongClickListener;
        }

        private OnClickListener onClickListener;
        private OnLongClickListener onLongClickListener;

        /**
         * Listeners are set again on every bind and read getAdapterPosition when fired, not the
         * bound position, so a row shifted by insertAll still reports its current message.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final IMMessage message = get(position);
            if (holder instanceof MessageHolder) {
                final MessageHolder messageHolder = (MessageHolder) holder;
                messageHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickListener != null) {
                            onClickListener.onClick(v, messageHolder.getAdapterPosition(), get(messageHolder.getAdapterPosition()));
                        }
                    }
                });
                messageHolder.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (onLongClickListener != null) {
                            onLongClickListener.onLongClick(v, messageHolder.getAdapterPosition(), get(messageHolder.getAdapterPosition()));
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
                // Only sending, fail and success change the status icon; success clears it.
                if (message.getStatus() == MsgStatusEnum.sending) {
                    messageHolder.iv_status.setImageResource(R.drawable.drawable_sending);
                } else if (message.getStatus() == MsgStatusEnum.fail) {
                    messageHolder.iv_status.setImageResource(R.mipmap.icon_message_send_fail);
                } else if (message.getStatus() == MsgStatusEnum.success) {
                    messageHolder.iv_status.setImageDrawable(null);
                }
                // Every non-text type is shown as an image loaded from MessageHelper.getFileUrl.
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

        public interface OnClickListener {
            void onClick(View view, int position, IMMessage message);
        }

        public interface OnLongClickListener {
            void onLongClick(View view, int position, IMMessage message);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }


        public enum ITEM_TYPE {
            ITEM_TYPE_MESSAGE, ITEM_TYPE_MESSAGE_R, ITEM_TYPE_SYSTEM
        }

        /**
         * The ordinal is what onCreateViewHolder compares against; both sides use the same enum,
         * so they stay in step if its order changes.
         */
        @Override
        public int getItemViewType(int position) {
            return getType(get(position)).ordinal();
        }


        private ITEM_TYPE getType(IMMessage message) {
            // Tips use the system row, outgoing messages the _r layout, and all others, meaning
            // incoming ones, the plain message layout.
            return message.getMsgType() == MsgTypeEnum.tip ? ITEM_TYPE.ITEM_TYPE_SYSTEM : message.getDirect() == MsgDirectionEnum.Out ? ITEM_TYPE.ITEM_TYPE_MESSAGE_R : ITEM_TYPE.ITEM_TYPE_MESSAGE;
        }

        class SystemHolder extends RecyclerView.ViewHolder {

            private TextView textView;

            public SystemHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textView);
            }
        }

        class MessageHolder extends RecyclerView.ViewHolder {

            private View view;
            private TextView textView;
            private ImageView imageViewContent;
            private ImageView iv_status;

            public MessageHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                this.textView = (TextView) itemView.findViewById(R.id.textView);
                this.imageViewContent = (ImageView) itemView.findViewById(R.id.imageViewContent);
                this.iv_status = (ImageView) itemView.findViewById(R.id.iv_status);
            }

            /**
             * One listener serves the text, image and status views, so the listener tells them
             * apart by the view passed in.
             */
            void setOnClickListener(View.OnClickListener listener) {
                textView.setOnClickListener(listener);
                imageViewContent.setOnClickListener(listener);
                iv_status.setOnClickListener(listener);
            }


            void setOnLongClickListener(View.OnLongClickListener listener) {
                textView.setOnLongClickListener(listener);
                imageViewContent.setOnLongClickListener(listener);
                iv_status.setOnLongClickListener(listener);
            }

        }
    }
}
