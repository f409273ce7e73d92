/*
 * Drives the app's screens under Robolectric against a backend reached through TestHost, so that a
 * chat can be checked from both accounts in one process. Each test logs an account in with
 * TestHost.logIn and opens a conversation screen with conversationWith. It then acts on the views
 * and polls with TestHost.waitFor until the asynchronous sends and loads have landed. switchTo
 * logs the client out and back in as the peer, so the receiving side is seen through the same
 * backend State. messages reads the conversation adapter's list, so assertions see the loaded
 * messages rather than only the rows the layout has bound.
 */
package com.tordezo.coolchat.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.activity.ContactActivity;
import com.tordezo.coolchat.activity.MainActivity;
import com.tordezo.coolchat.activity.MessageSkipActivity;
import com.tordezo.coolchat.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Messaging between two accounts through the app's screens and the IM SDK stand-in.
 */
public class MessagingJobsTest extends AppTest {

    /**
     * The backend's account store, where tests create peers directly instead of going through the
     * registration screens.
     */
    private final State state = TestHost.BACKEND.state;
    private final CoolChatApplication app = CoolChatApplication.getApplication();

    /** The messages of a conversation screen, tip rows left out. */
    @SuppressWarnings("unchecked")
    private static List<IMMessage> messages(Activity contact) {
        RecyclerView list = contact.findViewById(R.id.recyclerview);
        try {
            // RecyclerView.Adapter declares no getMessages, so the method is looked up on the
            // adapter's runtime class and invoked by reflection. Any reflective failure is
            // rethrown as IllegalStateException, so the test fails instead of asserting on an
            // empty list.
            java.lang.reflect.Method m = list.getAdapter().getClass().getMethod("getMessages");
            m.setAccessible(true);
            List<IMMessage> shown = new ArrayList<>();
            for (IMMessage message : (List<IMMessage>) m.invoke(list.getAdapter())) {
                // Tip rows are dropped so that index 0 is the first real message. The
                // empty-history tip is therefore checked through the views, not through this list.
                if (message.getMsgType() != MsgTypeEnum.tip) {
                    shown.add(message);
                }
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ContactActivity conversationWith(State.User peer) {
        // The anchor is an empty P2P message to the peer, timed one second ahead of now. It goes
        // into ContactActivity.intent together with the peer's numeric id as a string, and setup()
        // carries the activity through create, start and resume.
        IMMessage anchor = MessageBuilder.createEmptyMessage(peer.nimId(), SessionTypeEnum.P2P, System.currentTimeMillis() + 1000);
        return Robolectric.buildActivity(ContactActivity.class, ContactActivity.intent(app, anchor, "" + peer.id)).setup().get();
    }

    private void switchTo(State.User user) {
        // The current account's client session is ended before TestHost logs the other account in
        // by mobile number. The backend State built so far is kept.
        Client.getInstance().logout();
        TestHost.logIn(user.mobile);
    }

    @Test
    public void aSendsTextAndAPhotoThatBSeesInRecentChatsAndTheConversation() throws Exception {
        // b is created directly in State with a password, while a is logged in through TestHost.
        // The names set here are what the recent-chat row must show later.
        State.User b = state.createUser("86", "13800000051", "secret123");
        b.name = "Bea";
        State.User a = TestHost.logIn("13800000050");
        a.name = "Al";

        ContactActivity toB = conversationWith(b);
        ((EditText) toB.findViewById(R.id.edittext)).setText("Hello Bea");
        // Clicking send shows the message at once with status sending, and it reaches success only
        // later. That is why the status is asserted before waiting.
        toB.findViewById(R.id.imageViewButton).performClick();
        IMMessage text = messages(toB).get(0);
        assertEquals(MsgStatusEnum.sending, text.getStatus());
        TestHost.waitFor("the text sent", () -> text.getStatus() == MsgStatusEnum.success);

        // The file holds three arbitrary bytes. Only the resulting message type is checked on b's
        // side.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        toB.findViewById(R.id.imageViewButtonImage).performClick();
        // The image button opens a dialog whose view2 starts an activity for result. Feeding that
        // request a result carrying the file's Uri plays the user's pick.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.view2).performClick();
        Intent pick = shadowOf(toB).getNextStartedActivityForResult().intent;
        shadowOf(toB).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Two messages, with the second one successful, means the photo was sent after the text.
        TestHost.waitFor("the photo sent", () -> messages(toB).size() == 2 && messages(toB).get(1).getStatus() == MsgStatusEnum.success);

        switchTo(b);
        MainActivity main = TestHost.launch(MainActivity.class);
        ListView chats = main.findViewById(R.id.list_view);
        // The wait requires the adapter to report two rows and the first visible row to carry Al's
        // name, before the flag on that row is checked.
        TestHost.waitFor("the chat with Al", () -> chats.getAdapter().getCount() == 2 && chats.getChildCount() >= 1
                && "Al".equals(((TextView) chats.getChildAt(0).findViewById(R.id.tv_username)).getText().toString()));
        assertEquals(View.VISIBLE, chats.getChildAt(0).findViewById(R.id.flag).getVisibility());
        shadowOf(chats).performItemClick(0);
        ContactActivity fromA = TestHost.next(main, ContactActivity.class);
        TestHost.waitFor("the conversation", () -> messages(fromA).size() == 2);
        assertEquals("Hello Bea", messages(fromA).get(0).getContent());
        // Direction In confirms that the message is seen from b's side of the conversation.
        assertEquals(MsgDirectionEnum.In, messages(fromA).get(0).getDirect());
        assertEquals(MsgTypeEnum.image, messages(fromA).get(1).getMsgType());
    }

    @Test
    public void scrollingUpLoadsOlderMessagesTwentyAtATime() {
        State.User b = state.createUser("86", "13800000053", "secret123");
        TestHost.logIn("13800000052");
        for (int i = 1; i <= 25; i++) {
            Client.getInstance().sendMessage(MessageBuilder.createTextMessage(b.nimId(), SessionTypeEnum.P2P, "m" + i));
        }
        TestHost.idle();
        ContactActivity toB = conversationWith(b);
        // Of the 25 messages sent, the first page holds the newest 20, m6 to m25, so index 0 is
        // m6. Scrolling to position 0 then loads the remaining five, which makes m1 first with 25
        // in all.
        TestHost.waitFor("the newest page", () -> messages(toB).size() == 20);
        assertEquals("m6", messages(toB).get(0).getContent());
        ((RecyclerView) toB.findViewById(R.id.recyclerview)).scrollToPosition(0);
        TestHost.waitFor("the older page", () -> messages(toB).size() == 25);
        assertEquals("m1", messages(toB).get(0).getContent());

        // A fresh user with no messages gives an empty conversation. Its only row is the tip that
        // messages() filters out, so the RecyclerView's child count is read instead.
        ContactActivity empty = conversationWith(state.createUser("86", "13800000054", null));
        TestHost.idle();
        RecyclerView rows = empty.findViewById(R.id.recyclerview);
        TestHost.waitFor("the empty history tip", () -> rows.getChildCount() == 1);
        assertEquals("No chat history", ((TextView) rows.getChildAt(0).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void aNotificationOfANewMessageOpensItsConversation() {
        State.User b = state.createUser("86", "13800000056", "secret123");
        State.User a = TestHost.logIn("13800000055");
        Client.getInstance().sendMessage(MessageBuilder.createTextMessage(b.nimId(), SessionTypeEnum.P2P, "Are you free?"));
        TestHost.idle();
        switchTo(b);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After switching to b, the message a sent earlier should surface as exactly one
        // notification. Its content intent is expected to target MessageSkipActivity.
        TestHost.waitFor("the notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageSkipActivity.class.getName(), tap.getComponent().getClassName());
        // Building MessageSkipActivity from the saved intent replays the tap. It must start the
        // conversation with a and finish itself, as the last assertion checks.
        MessageSkipActivity skip = Robolectric.buildActivity(MessageSkipActivity.class, tap).setup().get();
        ContactActivity fromA = TestHost.next(skip, ContactActivity.class);
        TestHost.waitFor("the message", () -> messages(fromA).size() == 1);
        // A session id equal to a's id shows that the conversation opened is the one with the
        // sender.
        assertEquals(a.nimId(), messages(fromA).get(0).getSessionId());
        assertTrue(skip.isFinishing());
    }

    @Test
    public void aGuestSeesTheLoginPromptInsteadOfChats() {
        // No account is logged in within this test, so MainActivity is expected to show guest_view
        // rather than the chat list.
        MainActivity main = TestHost.launch(MainActivity.class);
        TestHost.waitFor("the guest view", () -> main.findViewById(R.id.guest_view).getVisibility() == View.VISIBLE);
    }
}
