/*
 * Checks how the app reacts, once a user is logged in and the main screen is up, to what the test
 * backend pushes and to changes in the device. A pushed notice becomes a notification whose intent
 * opens a web page for its url. A pushed review opens a dialog and clears the stored examine info.
 * A network loss followed by a connectivity broadcast brings the socket link back. The help list
 * has 3 rows for the default user and 7 for type 1. Both push tests add their notices or reviews
 * to the user's record before calling ready().
 */
package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.ReConnectManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The server's pushed notices, network changes and the help documents.
 */
public class NoticeJobsTest extends AppTest {

    private final State state = TestHost.BACKEND.state;
    /**
     * The application singleton gives the system services, and its shadow records every activity
     * started with the application as context.
     */
    private final CoolChatApplication app = CoolChatApplication.getApplication();

    /** Logged in, the main screen tells the server that the client is ready to hear its notices. */
    private void ready() {
        // Launches MainActivity, then advances the looper 2100 ms so that work the main screen
        // posts after launch, such as telling the server it is ready, has time to run.
        TestHost.launch(MainActivity.class);
        TestHost.idleFor(2100);
    }

    @Test
    public void aPushedNoticeIsANotificationThatOpensItsPage() {
        // logIn returns the backend's record of the user, and the notices list on it is what the
        // backend pushes once the client is ready.
        State.User u = TestHost.logIn("13800000110");
        JsonObject notice = new JsonObject();
        notice.addProperty("ch_title", "通知");
        notice.addProperty("ch_content", "今天半价");
        notice.addProperty("en_title", "Notice");
        notice.addProperty("en_content", "Half price today");
        notice.addProperty("url", "http://127.0.0.1:18080/files/notice");
        u.notices.add(notice);
        ready();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the looper until the notification manager's shadow holds exactly one notification,
        // which the next line then reads.
        TestHost.waitFor("the notification", () -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The assertion expects en_content rather than ch_content, so the app has to pick the
        // English fields under the test's locale.
        assertEquals("Half price today", shadowOf(shown).getContentText().toString());
        // Drops any starts recorded so far, so that the next recorded start is the one the
        // notification's intent causes.
        shadowOf(app).clearNextStartedActivities();
        try {
            // Sending the PendingIntent performs the start it wraps, and CanceledException becomes
            // an AssertionError so the test fails without declaring it.
            shown.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        TestHost.idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The web screen reads its url and title from a serializable WebLaunchConfig stored under
        // this extra key.
        WebViewActivity.WebLaunchConfig config = (WebViewActivity.WebLaunchConfig) page.getSerializableExtra("WebViewActivity:config");
        assertEquals("http://127.0.0.1:18080/files/notice", config.getUrl());
    }

    @Test
    public void aPushedReviewNoticeOpensADialogAndClearsTheExamineInfo() {
        State.User u = TestHost.logIn("13900000111");
        // Seeds non-empty examine info so that the review clearing it can be seen in the last
        // assertion.
        CurrentUserManager.setTeacherExamineInfo("avatar.png", "Old text", "old.aac", "old.skype");
        JsonObject review = new JsonObject();
        review.addProperty("en_title", "Review");
        review.addProperty("en_content", "Your profile was not approved");
        u.reviews.add(review);
        // Clears earlier starts so that the first start the wait below sees is the one the review
        // triggers.
        shadowOf(app).clearNextStartedActivities();
        ready();
        TestHost.waitFor("the review", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Builds the dialog from the recorded intent, because the recorded start only holds the
        // intent and never creates the screen.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        assertEquals("Your profile was not approved", TestHost.dialogMessage());
        assertEquals("", CurrentUserManager.getUserExamineSkypeId());
    }

    @Test
    public void theNetworkComingBackReconnectsTheDroppedLink() throws Exception {
        TestHost.logIn("13800000112");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real active network so it can be put back once the link has dropped.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Reports a disconnected Wi-Fi network, so any reconnect attempt made meanwhile finds no
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        TestHost.BACKEND.dropConnections();
        // Reconnection is armed once the app has heard of the drop, while the network is still down.
        TestHost.waitFor("the link dropped", () -> !SocketConnectionController.instance().isActive()
                && ReConnectManager.instance().isEnabled());
        // Three seconds with the network down must not reconnect, which shows that reconnection
        // waits for the network to return.
        TestHost.idleFor(3000);
        assertFalse(ReConnectManager.instance().isConnected());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Putting the network back is not enough on its own: the app learns of the change only
        // through this CONNECTIVITY_ACTION broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.waitFor("the link back", () -> ReConnectManager.instance().isConnected()
                && SocketConnectionController.instance().isActive());
    }

    @Test
    public void theHelpListShowsThreeDocumentsForEveryoneAndThreeMoreForATeacher() {
        TestHost.logIn("13800000113");
        // launch starts the help list from the settings screen, and the start ends up recorded on
        // the application's shadow, where the next line picks it up.
        HelpListActivity.launch(TestHost.launch(SettingsActivity.class));
        HelpListActivity student = Robolectric.buildActivity(HelpListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView rows = student.findViewById(R.id.list_view);
        // With the user type not set, the list holds 3 help documents.
        assertEquals(3, rows.getAdapter().getCount());
        // Lays out the adapter's rows as child views, which getChildAt(0) needs.
        shadowOf(rows).populateItems();
        rows.getChildAt(0).performClick();
        WebViewActivity.WebLaunchConfig config = (WebViewActivity.WebLaunchConfig) shadowOf(student).getNextStartedActivity()
                .getSerializableExtra("WebViewActivity:config");
        assertEquals(HelpListActivity.HelpItem.FILE_ANDROID_ASSET_HTML_GAUGE_HTML, config.getUrl());
        assertEquals(TestHost.text(R.string.help_doc_list_item_price), config.getTitle());

        // Setting the user type to 1 and launching a new list gives 7 rows instead of 3.
        CurrentUserManager.instance(app).setType(1);
        HelpListActivity teacher = TestHost.launch(HelpListActivity.class);
        assertEquals(7, ((ListView) teacher.findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
