/*
 * Sets up one peer-to-peer chat screen around a given root view. It shows the peer's nickname and
 * avatar, puts a new MessageChatingFragment into the activity's frame container, and registers
 * with the Client singleton both as the message observer for the peer id and as the current chat
 * target. Messages that arrive through onReceive and messages the caller passes to add take the
 * same path into the fragment. After each one, the count listener gets the fragment's new item
 * count. release undoes the two Client registrations made by the constructor.
 */
package com.tordezo.coolchat.widget;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.fragment.MessageChatingFragment;
import com.tordezo.coolchat.message.Client;
import com.tordezo.coolchat.message.ClientInterface;
import com.tordezo.coolchat.utils.ImagerLoader.ImageLader;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageChatingView implements ClientInterface.ReceiveMessageObserver {
    private View rootView;
    private String imId;
    private DataCountChangeListener dataCountChangeListener;
    private MessageChatingFragment chatingFragment;

    public void setDataCountChangeListener(DataCountChangeListener dataCountChangeListener) {
        this.dataCountChangeListener = dataCountChangeListener;
    }

    private MessageChatingView(FragmentActivity activity, View rootView, String imgUrl, String nickname, String imId) {
        this.rootView = rootView;
        ImageView imageViewAvatar = (ImageView) this.rootView.findViewById(R.id.image_avatar);
        TextView textViewUsername = (TextView) this.rootView.findViewById(R.id.tv_username);

        this.imId = imId;
        chatingFragment = MessageChatingFragment.newFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        // This replaces whatever fragment sits in the frameLayout container of the activity's
        // FragmentManager.
        fm.beginTransaction().replace(R.id.frameLayout, chatingFragment).commit();

        textViewUsername.setText(nickname);
        ImageLader.displayAvatar(activity, imgUrl, imageViewAvatar);

        // Registration is keyed by the peer id and the P2P session type, and release passes the
        // same pair to stop observing.
        Client.getInstance().observeReceiveMessage(imId, SessionTypeEnum.P2P, this);
        Client.getInstance().setChatWith(imId, SessionTypeEnum.P2P);
    }

    public int getVisibility() {
        return rootView.getVisibility();
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /**
     * The third argument is used as the avatar image URL.
     */
    public static MessageChatingView init(FragmentActivity activity, View rootView, String imActID, String nickname, String imId) {
        return new MessageChatingView(activity, rootView, imActID, nickname, imId);
    }

    public void release() {
        Client.getInstance().stopObserveReceiveMessage(imId, SessionTypeEnum.P2P);
        Client.getInstance().setChatWithNull();
    }

    public void add(IMMessage message) {
        addToFragment(message);
    }

    public void notifyDataSetChanged() {
        if (chatingFragment != null) chatingFragment.notifyDataSetChanged();
    }

    @Override
    public void onReceive(IMMessage message) {
        addToFragment(message);
    }

    private void addToFragment(IMMessage message) {
        if (chatingFragment != null) {
            chatingFragment.add(message);
            // The listener receives the fragment's total count after the add, not the number of
            // messages added.
            notifyDataCountChanged();
        }
    }


    private void notifyDataCountChanged() {
        if (MessageChatingView.this.dataCountChangeListener != null) {
            MessageChatingView.this.dataCountChangeListener.onChanged(chatingFragment.getCount());
        }
    }

    public interface DataCountChangeListener {
        void onChanged(int count);
    }
}
