/*
 * Drives the socket login stack (LoginManager, CurrentUserManager, ReConnectManager, LinkKeeper
 * and SocketConnectionController) against the backend, and in one test against a bare local
 * ServerSocket. login sends a LoginParam and waits until its callback reports either success or a
 * refused status. A Device logging into the same account under another device id causes the
 * kick-off. The raw server checks the ack the app writes for a frame it has no handler for. The
 * class registers itself on EventBus so refusals posted there are collected in failedOnBus.
 */
package com.tordezo.coolchat.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.Device;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.im.entity.LoginEvents;
import com.tordezo.coolchat.im.entity.LoginParam;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.im.manager.LinkKeeper;
import com.tordezo.coolchat.im.manager.LoginManager;
import com.tordezo.coolchat.im.manager.ReConnectManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.SocketThread;
import com.tordezo.coolchat.standin.State;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Login, relogin, kick-off and acks over the socket, through LoginManager and the real classes.
 */
public class SocketLayerTest extends AppTest {

    private final State state = TestHost.BACKEND.state;
    private final CoolChatApplication app = CoolChatApplication.getApplication();
    /**
     * Status codes of LoginFailedEvent posts, in arrival order.
     */
    private final List<Integer> failedOnBus = new ArrayList<>();

    /** Receives LoginFailedEvent on EventBus. */
    public void onEvent(LoginEvents.LoginFailedEvent event) {
        failedOnBus.add(event.statusCode);
    }

    /**
     * Holds the login callback's outcome; both fields are volatile so waitFor's polling sees
     * values written on the callback's thread.
     */
    private static class Result implements LoginManager.LoginCallback {
        volatile LoginEvents.LoginOkEvent ok;
        volatile Integer failed;

        @Override
        public void onLoginFailed(LoginEvents.LoginFailedEvent e) {
            failed = e.statusCode;
        }

        @Override
        public void onLoginOk(LoginEvents.LoginOkEvent e) {
            ok = e;
        }
    }

    private Result login(String mobile, String password) {
        Result result = new Result();
        LoginManager.instance().login(new LoginParam(mobile, "YOUR_APP_KEY", password, 0, "86"), result);
        // Either outcome ends the wait; the field for the other outcome stays null.
        TestHost.waitFor("the login answer", () -> result.ok != null || result.failed != null);
        return result;
    }

    @Test
    public void loginStoresTheUserAndPassesRefusalsOn() {
        State.User teacher = state.createUser("86", "13800000010", "secret1");
        state.approveTeacher(teacher);
        EventBus.getDefault().register(this);

        // A wrong password is refused with 601 and an unknown mobile with 604; the cast unboxes,
        // so a success would throw NullPointerException here.
        assertEquals(601, (int) login("13800000010", "wrong").failed);
        assertEquals(604, (int) login("13800000099", "secret1").failed);
        // Both refusals also reach EventBus, in the same order.
        TestHost.waitFor("both refusals on EventBus", () -> failedOnBus.size() == 2);
        assertEquals(List.of(601, 604), failedOnBus);

        assertNotNull(login("13800000010", "secret1").ok);
        CurrentUserManager user = CurrentUserManager.instance(app);
        assertEquals(teacher.id, user.getId());
        assertEquals(teacher.token, user.getToken());
        // Type 1 because the user was approved as a teacher before login.
        assertEquals(1, user.getType());
    }

    @Test
    public void reloginByTheStoredTokenStartsTheHeartbeat() {
        state.createUser("86", "13800000011", "secret1");
        login("13800000011", "secret1");
        // The earlier login stores the token ReConnectManager logs in with again; enabling and
        // starting it should bring up the heartbeat.
        ReConnectManager.instance().setEnabled(true);
        ReConnectManager.instance().start();
        TestHost.waitFor("the relogin and the heartbeat",
                () -> ReConnectManager.instance().isConnected() && LinkKeeper.instance().isEnabled());
        assertTrue(SocketConnectionController.instance().isActive());
    }

    @Test
    public void aSecondLoginOfTheAccountKicksTheFirst() throws Exception {
        state.createUser("86", "13800000012", "secret1");
        login("13800000012", "secret1");
        try (Device other = new Device()) {
            assertEquals(200, other.login("13800000012", "secret1", "another-device").status);
            // The first session's stored id drops to 0 once the backend kicks it off.
            TestHost.waitFor("the kick-off", () -> CurrentUserManager.instance(app).getId() == 0);
        }
        assertTrue(LoginManager.hasBeenKickOff(app));
        boolean broadcast = false;
        // Scans every broadcast the application sent for the kick-off action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            broadcast |= LoginManager.USER_HAS_BEEN_KICKOFF.equals(i.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void aPushWithNoHandlerIsAckedWith404() throws Exception {
        // Port 0 takes a free port; the raw server lets the test write any frame and read the
        // exact reply.
        try (ServerSocket server = new ServerSocket(0)) {
            // The listener ignores both outcomes; accept() below blocks until the connection
            // arrives.
            SocketConnectionController.instance().connect("127.0.0.1", server.getLocalPort(), new SocketThread.ChannelLinkListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailed() {
                }
            });
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                // A frame with serial 1000001 and a small JSON body, which the app has no handler
                // for.
                out.write(Device.frame(30, 1, 200, 1000001, 0, "{\"x\":1}"));
                out.flush();
                // The ack answers 404 with flag 1 and echoes the serial and the body.
                Device.Frame ack = Device.readFrame(new DataInputStream(client.getInputStream()));
                assertEquals(404, ack.status);
                assertEquals(1, ack.flag);
                assertEquals(1000001, ack.serial);
                assertEquals("{\"x\":1}", ack.body);
            }
        }
    }
}
