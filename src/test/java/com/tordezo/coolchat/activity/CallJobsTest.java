package com.tordezo.coolchat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordezo.coolchat.AppTest;
import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.Device;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.TestHost;
import com.tordezo.coolchat.standin.State;
import com.tordezo.coolchat.utils.TimeDateUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A student's calls, with a second socket client playing the teacher's device.
 */
public class CallJobsTest extends AppTest {

    private final State state = TestHost.BACKEND.state;
    /**
     * Holds each Device made by onlineTeacher, so they can be closed after the test.
     */
    private final List<Device> devices = new ArrayList<>();

    @After
    public void closeDevices() throws Exception {
        // Runs after failed tests too, so teacher sockets don't stay open into later tests.
        for (Device d : devices) {
            d.close();
        }
    }

    /** A teacher logged in on a device of its own and online. */
    private Device onlineTeacher(String mobile, String name) throws Exception {
        // The fixed password teach123 is needed again for the device login below.
        State.User t = state.createUser("86", mobile, "teach123");
        t.name = name;
        state.approveTeacher(t);
        Device device = new Device();
        devices.add(device);
        // Logs in on its own socket under the device id teacher-device, apart from the app's
        // session.
        device.login(mobile, "teach123", "teacher-device");
        JsonObject role = new JsonObject();
        role.addProperty("role", 1);
        // Sends role 1 from the teacher's own socket; after this the matching tests expect the
        // teacher to be found.
        device.request(2, 1, role);
        return device;
    }

    /**
     * Presses the positive button of the latest dialog, which must be a support AlertDialog, then
     * runs the work the click posted.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private static String started(Activity from) {
        // peek leaves the intent queued, so a poll can call this repeatedly and TestHost.next can
        // still take the intent.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** From the teacher list's fab to the matching screen, matching. */
    private FindTeacherActivity match() {
        MainActivity main = TestHost.launch(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        FindTeacherActivity find = TestHost.next(main, FindTeacherActivity.class);
        find.findViewById(R.id.FloatingActionButton).performClick();
        // Accepts the confirmation that the matching button brings up.
        confirm();
        // Advances the clock by a second so work delayed after the confirmation runs before the
        // caller looks at the result.
        TestHost.idleFor(1000);
        return find;
    }

    @Test
    public void aRandomMatchReachesTheCallAndAHangUpEndsInTheRatingThatIsStored() throws Exception {
        Device teacher = onlineTeacher("13900000060", "Gus");
        State.User student = TestHost.logIn("13800000060");
        student.balance = 5000;
        FindTeacherActivity find = match();
        // Waits for the app's frame to the teacher, which must carry this student's id in
        // student_info.
        Device.Frame ring = teacher.await(10, 4, 0);
        assertEquals(student.id, ring.json().getAsJsonObject("student_info").get("id").getAsInt());
        // The teacher's reply, after which the call screen is expected to start.
        teacher.request(10, 5, null);
        TestHost.waitFor("the call screen", () -> ChatWithTeacherActivity.class.getName().equals(started(find)));
        ChatWithTeacherActivity call = TestHost.next(find, ChatWithTeacherActivity.class);
        assertEquals("Gus", ((TextView) call.findViewById(R.id.chatwithteacher_tv_name)).getText().toString());
        // The chronometer is visible once the call is connected.
        assertEquals(View.VISIBLE, call.findViewById(R.id.chatwithteacher_chronometer).getVisibility());

        call.findViewById(R.id.chatwithteacher_btn_handup).performClick();
        // Confirms the hang-up dialog.
        confirm();
        TestHost.waitFor("the rating screen", () -> EvaluationActivity.class.getName().equals(started(call)));
        // Takes the first order in the map as this call's order.
        State.Order order = state.orders.values().iterator().next();
        assertEquals("3", order.status);
        // Balances count hundredths of a yuan: 5000 less 4800 is 200, matching the ￥2.00 shown on
        // the rating screen below.
        assertEquals(4800, student.balance);
        // The teacher device is also sent the finished order, named by its oid field.
        assertEquals(order.id, teacher.await(11, 2, 0).json().get("oid").getAsString());
        EvaluationActivity rating = TestHost.next(call, EvaluationActivity.class);
        assertEquals(View.GONE, rating.findViewById(R.id.notice).getVisibility());
        // The duration shown is the order's duration as formatted by TimeDateUtil.secondToMmss.
        assertEquals(TimeDateUtil.secondToMmss(order.duration), ((TextView) rating.findViewById(R.id.textView_duration)).getText().toString());
        assertEquals("￥2.00", ((TextView) rating.findViewById(R.id.textView_pay)).getText().toString());

        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(5);
        ((EditText) rating.findViewById(R.id.editText)).setText("Clear and kind");
        // Submits the rating; the screen finishing marks the server's acceptance, and the first
        // stored comment must hold the text, level 5 and the order id.
        rating.findViewById(R.id.view).performClick();
        TestHost.waitFor("the rating stored", rating::isFinishing);
        JsonObject stored = state.comments.get(0);
        assertEquals("Clear and kind", stored.get("content").getAsString());
        assertEquals(5, stored.get("level").getAsInt());
        assertEquals(order.id, stored.get("order_id").getAsString());
    }

    @Test
    public void aStudentWithTooLittleMoneyIsSentToRecharge() throws Exception {
        // No balance is set for the student, so matching ends in the balance dialog instead of a
        // call.
        onlineTeacher("13900000061", "Hal");
        TestHost.logIn("13800000061");
        FindTeacherActivity find = match();
        TestHost.waitFor("the balance dialog", () -> TestHost.text(R.string.dialog_message_balance).equals(TestHost.dialogMessage()));
        confirm();
        // Confirming that dialog opens the recharge screen.
        assertEquals(RechargeActivity.class.getName(), started(find));
    }

    @Test
    public void aDirectCallFromTheProfileEndsWhenTheTeacherHangsUp() throws Exception {
        Device teacher = onlineTeacher("13900000062", "Ida");
        State.User t = state.userByMobile("86", "13900000062");
        State.User student = TestHost.logIn("13800000062");
        // 300 hundredths: after the call 100 remain, the same 200 charge as in the matched call,
        // and the low balance brings a warning while the call runs.
        student.balance = 300;
        // Builds the teacher's profile straight from its intent factory for teacher t.
        ProfileForTeacherActivity profile = org.robolectric.Robolectric.buildActivity(ProfileForTeacherActivity.class,
                ProfileForTeacherActivity.intent(CoolChatApplication.getApplication(), t.id, t.name, null, "0", null, 1)).setup().get();
        TestHost.waitFor("the teacher's profile", () -> ((TextView) profile.findViewById(R.id.textView_price)).length() > 0);
        profile.findViewById(R.id.fab).performClick();
        confirm();
        ChatWithTeacherActivity call = TestHost.next(profile, ChatWithTeacherActivity.class);
        // The app's frame is awaited and answered as in the matched call.
        teacher.await(10, 4, 0);
        teacher.request(10, 5, null);
        TestHost.waitFor("the call connected", () -> call.findViewById(R.id.chatwithteacher_chronometer).getVisibility() == View.VISIBLE);
        // The warning is found by a phrase contained in the dialog text, not by a string resource.
        TestHost.waitFor("the balance warning", () -> TestHost.dialogMessage() != null && TestHost.dialogMessage().contains("余额不足"));

        JsonObject hangUp = new JsonObject();
        hangUp.addProperty("type", 4);
        // The teacher's side ends the call by sending a body with type 4; the app then shows the
        // got_hangup_call_end toast and opens the rating screen.
        teacher.send(10, 8, hangUp);
        TestHost.waitFor("the rating screen", () -> EvaluationActivity.class.getName().equals(started(call)));
        assertEquals(TestHost.text(R.string.got_hangup_call_end), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(100, student.balance);
    }

    @Test
    public void aCallLeftBeforeItConnectsWhileTheNetworkIsDownShowsNoNoticeAfterItCloses() throws Exception {
        onlineTeacher("13900000065", "Jo");
        State.User t = state.userByMobile("86", "13900000065");
        TestHost.logIn("13800000065").balance = 5000;
        ProfileForTeacherActivity profile = org.robolectric.Robolectric.buildActivity(ProfileForTeacherActivity.class,
                ProfileForTeacherActivity.intent(CoolChatApplication.getApplication(), t.id, t.name, null, "0", null, 1)).setup().get();
        TestHost.waitFor("the teacher's profile", () -> ((TextView) profile.findViewById(R.id.textView_price)).length() > 0);
        profile.findViewById(R.id.fab).performClick();
        confirm();
        // Built through a controller rather than TestHost.next, so the test can drive pause, stop
        // and destroy itself.
        org.robolectric.android.controller.ActivityController<ChatWithTeacherActivity> call =
                org.robolectric.Robolectric.buildActivity(ChatWithTeacherActivity.class, shadowOf(profile).getNextStartedActivity()).setup();

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) CoolChatApplication.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removes the active network and announces it with the connectivity broadcast, so the call
        // screen sees the network down before any teacher answers.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CoolChatApplication.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idle();
        // Hangs up while the call is still unanswered.
        call.get().findViewById(R.id.chatwithteacher_btn_handup).performClick();
        confirm();
        assertTrue(call.get().isFinishing());
        // Takes the screen through the rest of its lifecycle, then lets 15 seconds of delayed work
        // run; no net-break dialog may appear from the closed screen.
        call.pause().stop().destroy();
        TestHost.idleFor(15000);
        // Puts the saved network back before the check.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        org.junit.Assert.assertNotEquals(TestHost.text(R.string.dialog_message_net_break), TestHost.dialogMessage());
    }

    @Test
    public void aMatchRefusedAsNotLoggedInLeadsToTheLoginCentre() {
        State.User student = TestHost.logIn("13800000064");
        state.users.remove(student.id);
        FindTeacherActivity find = TestHost.launch(FindTeacherActivity.class);
        find.findViewById(R.id.FloatingActionButton).performClick();
        confirm();
        // Gives delayed matching work a second before waiting for the refusal.
        TestHost.idleFor(1000);
        TestHost.waitFor("the refusal", () -> TestHost.text(R.string.dialog_message_offline).equals(TestHost.dialogMessage()));
        confirm();
        // The login centre is started from the application, not from the matching screen, which
        // finishes.
        Intent next = shadowOf(CoolChatApplication.getApplication()).getNextStartedActivity();
        assertEquals(RegLoginCenterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(find.isFinishing());
    }

    @Test
    public void aPhoneCallDuringAMatchStopsIt() throws Exception {
        TestHost.logIn("13800000063");
        FindTeacherActivity find = match();
        TextView hint = find.findViewById(R.id.hint);
        assertEquals(TestHost.text(R.string.start_match), hint.getText().toString());
        // A phone call going off-hook during matching, sent as the broadcast TelephonyManager
        // defines for it.
        CoolChatApplication.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        TestHost.idle();
        assertEquals(TestHost.text(R.string.start_match_hint), hint.getText().toString());
        assertTrue(TestHost.BACKEND.state.rooms.isEmpty());
    }
}
