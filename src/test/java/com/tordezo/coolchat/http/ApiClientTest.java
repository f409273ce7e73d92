/*
 * Exercises ApiClient's request methods against the shared backend state, and its response
 * handlers directly. Requests complete asynchronously and are awaited through Capture, whose
 * result holds the parsed envelope (code, message, data) and whose failureStatus holds a failed
 * response's status. loggedIn puts a user's id and token into CurrentUserManager before the calls
 * that act as that user. Two tests change the static client for a while, one by adding an
 * interceptor and one by pointing it at an unreachable address, and each restores it in finally
 * because the client is shared by later tests.
 */
package com.tordezo.coolchat.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.Capture;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.standin.State;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ApiClient against the stand-in backend, and the rules of its response envelope.
 */
public class ApiClientTest extends AppTest {

    private final State state = TestHost.BACKEND.state;
    private final ApiClient api = ApiClient.getInstance();

    /**
     * Creates the user with a password and opens a backend session, then stores its id and token
     * in CurrentUserManager, so that calls which name no user, such as collectionSave and
     * collectionDel, act as this one.
     */
    private State.User loggedIn(String mobile) {
        State.User u = state.createUser("86", mobile, "secret1");
        state.startSession(u);
        CurrentUserManager.instance(CoolChatApplication.getApplication()).setId(u.id);
        CurrentUserManager.instance(CoolChatApplication.getApplication()).setToken(u.token);
        return u;
    }

    @Test
    public void registersWithTheIssuedCodeOnly() {
        Capture<Object> code = new Capture<>();
        api.getRegisterVerifyCode("86", "13800000001", code);
        // Code 0 is success in this envelope; the issued code stays in the backend for the next
        // step.
        assertEquals(0, code.await().getCode());

        Capture<Object> wrong = new Capture<>();
        api.registerNewUser("YWSt+meJxma75m3jnkEyOy==", "86", "13800000001", "000000x", "secret1", wrong);
        // A wrong code yields code 2101 with the backend's error message.
        assertEquals(2101, wrong.await().getCode());
        assertEquals("The verification code is wrong.", wrong.result.getErrorMsg());

        Capture<Object> right = new Capture<>();
        api.registerNewUser("YWSt+meJxma75m3jnkEyOy==", "86", "13800000001",
                state.verifyCode("86", "13800000001", "register"), "secret1", right);
        assertEquals(0, right.await().getCode());
        assertNotNull(state.userByMobile("86", "13800000001"));
    }

    @Test
    public void putsThenGetsTheUser() {
        State.User u = loggedIn("13800000002");
        // Only id, name and introduce are set; the get then returns them, with nimId built as
        // "cc_" plus the id, so id 12 gives "cc_12".
        UserInfo change = new UserInfo();
        change.setId(u.id);
        change.setName("Ann");
        change.setIntroduce("I like music");
        Capture<Object> put = new Capture<>();
        api.updateUserInfo(change, put);
        assertEquals(0, put.await().getCode());

        Capture<UserInfo> get = new Capture<>();
        api.getUserInfo(u.id, get);
        UserInfo info = get.await().getData();
        assertEquals("Ann", info.getName());
        assertEquals("I like music", info.getIntroduce());
        assertEquals("cc_" + u.id, info.getNimId());
    }

    @Test
    public void deleteUnfollowsATeacher() {
        State.User student = loggedIn("13800000003");
        State.User teacher = state.createUser("86", "13900000003", null);
        state.approveTeacher(teacher);
        Capture<String> follow = new Capture<>();
        // The teacher id is passed as a String; the follower is the user that loggedIn stored.
        api.collectionSave("" + teacher.id, follow);
        follow.await();
        assertTrue(student.follows.contains(teacher.id));

        Capture<String> unfollow = new Capture<>();
        api.collectionDel("" + teacher.id, unfollow);
        assertEquals(0, unfollow.await().getCode());
        assertFalse(student.follows.contains(teacher.id));
    }

    @Test
    public void teachersComeInPages() {
        loggedIn("13800000004");
        // Adds 25 approved teachers with mobiles 13900001000 to 13900001024.
        for (int i = 0; i < 25; i++) {
            state.approveTeacher(state.createUser("86", "1390000" + (1000 + i), null));
        }
        Capture<DataList<Teachers.Item>> first = new Capture<>();
        // Pages count from 1: page 1 holds 20 items and page 2 the remaining 5.
        api.getTeachers(0, 1, first);
        Capture<DataList<Teachers.Item>> second = new Capture<>();
        api.getTeachers(0, 2, second);
        assertEquals(20, first.await().getData().getList().size());
        assertEquals(5, second.await().getData().getList().size());
        // The total on page 2 is 5, the count on that page rather than the 25 created.
        assertEquals(5, second.result.getData().getTotal());
        assertEquals(3, second.result.getData().getList().get(0).status);
    }

    /**
     * A request that stalls before sending, as a thread may, while another runs to the end, still
     * gets its own answer: it must not pick up the other's released connection.
     */
    @Test
    public void aRequestHeldUpWhileAnotherCompletesStillGetsItsAnswer() throws Exception {
        State.User u = loggedIn("13800000005");
        State.User other = state.createUser("86", "13800000006", null);
        CountDownLatch otherDone = new CountDownLatch(1);
        // Blocks only the request whose URI carries this user's id, for up to 10 seconds or until
        // the other request has been answered; an interrupt becomes an IOException, which the
        // interceptor may throw.
        HttpRequestInterceptor holdUp = (request, context) -> {
            if (request.getRequestLine().getUri().contains("user_id=" + u.id)) {
                try {
                    otherDone.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        // client is a static field, read with a null receiver; its AsyncHttpClient wraps the
        // DefaultHttpClient that takes interceptors.
        Field field = ApiClient.class.getDeclaredField("client");
        field.setAccessible(true);
        DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
        // Index 0 puts the hold-up ahead of the client's other request interceptors.
        http.addRequestInterceptor(holdUp, 0);
        try {
            Capture<UserInfo> held = new Capture<>();
            api.getUserInfo(u.id, held);
            Capture<UserInfo> quick = new Capture<>();
            api.getUserInfo(other.id, quick);
            // The quick request must finish while the held one is still blocked; only then is the
            // latch released.
            assertEquals("cc_" + other.id, quick.await().getData().getNimId());
            otherDone.countDown();
            // The held request must return its own user's nimId, not the quick request's.
            assertEquals("cc_" + u.id, held.await().getData().getNimId());
        } finally {
            // Removed by the lambda's class, since the static client would otherwise keep it for
            // later tests.
            http.removeRequestInterceptorByClass(holdUp.getClass());
        }
    }

    @Test
    public void aBodyThatIsNotJsonReachesTheCallbackAsAFailure() {
        Capture<UserInfo> capture = new Capture<>();
        new ApiClient.ResponseHandler<>(new ApiClient.CallbackWrapper<>(capture, UserInfo.class), "test")
                .onSuccess(200, null, "<html>not json</html>");
        // A non-JSON body with status 200 leaves result null and reports 200 as the failure
        // status.
        assertNull(capture.result);
        assertEquals(200, capture.failureStatus);
    }

    @Test
    public void theWrappersRebuildTheData() {
        Capture<DataList<String>> list = new Capture<>();
        new ApiClient.ResponseHandler<>(new ApiClient.ListCallbackWrapper<>(list, String.class), "test")
                .onSuccess(200, null, "{\"code\":0,\"data\":{\"total\":2,\"list\":[\"1700000000\",\"1700000060\"]}}");
        assertEquals(2, list.result.getData().getTotal());
        assertEquals("1700000060", list.result.getData().getList().get(1));

        Capture<DataList<String>> noList = new Capture<>();
        new ApiClient.ResponseHandler<>(new ApiClient.ListCallbackWrapper<>(noList, String.class), "test")
                .onSuccess(200, null, "{\"code\":0,\"data\":{}}");
        assertTrue(noList.result.getData().getList().isEmpty());
        assertEquals(0, noList.result.getData().getTotal());

        Capture<String> text = new Capture<>();
        new ApiClient.ResponseHandler<>(new ApiClient.StringCallbackWrapper(text), "test")
                .onSuccess(200, null, "{\"code\":3,\"message\":\"no\",\"data\":{\"order_no\":\"R1\"}}");
        assertEquals(3, text.result.getCode());
        assertEquals("{\"order_no\":\"R1\"}", text.result.getData());
    }

    @Test
    public void aTransportFailureReachesOnFailure() {
        CoolChatApplication app = CoolChatApplication.getApplication();
        // Nothing is expected to listen on port 1 of the loopback address, so the request fails in
        // transport.
        api.init(app, "http://127.0.0.1:1/");
        try {
            Capture<UserInfo> capture = new Capture<>();
            api.getUserInfo(1, capture);
            // Waits on done because a failure sets no result.
            TestHost.waitFor("the failure", capture::done);
            assertNull(capture.result);
        } finally {
            // Restores the base URL from resources, since the same ApiClient instance serves later
            // tests.
            api.init(app, app.getString(R.string.server_base_url));
        }
    }
}
